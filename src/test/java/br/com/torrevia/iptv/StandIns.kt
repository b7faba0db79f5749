package br.com.torrevia.iptv

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.launcher.TvRemote
import br.com.torrevia.iptv.stubs.BackendStandIn
import br.com.torrevia.iptv.stubs.XtreamStandIn
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the backend and provider stand-ins on this machine with the data of stubs/standins.json, and
 * points the app's backend setting at them.
 */
class StandIns : ExternalResource() {
    val xtreamServer = MockWebServer()
    val backendServer = MockWebServer()
    lateinit var xtream: XtreamStandIn
    lateinit var backend: BackendStandIn

    override fun before() {
        xtreamServer.start()
        backendServer.start()
        val data = JSONObject(File("stubs/standins.json").readText())
        xtream = XtreamStandIn.fromData(data.getJSONObject("xtream"))
        xtreamServer.dispatcher = xtream
        backend = BackendStandIn.fromData(data, xtreamServer.url("/").toString())
        backendServer.dispatcher = backend
        NetworkFactory.baseUrl = backendServer.url("/").toString()
    }

    override fun after() {
        xtreamServer.shutdown()
        backendServer.shutdown()
    }

    /**
     * Signs in through the app's session repository. The stand-in refuses every licence, so the
     * test begins behind that check: the state it returns is the signed-in one marked active.
     */
    fun signedIn(): Pair<AppContainer, ClientState> {
        val container = ApplicationProvider.getApplicationContext<TorreViaApp>().container
        container.f1Repository.overviewUrl = backendServer.url("/api/v1/f1/overview.php").toString()
        val state = runBlocking { container.sessionRepository.login("ana", "segredo") }.getOrThrow()
        return container to state.copy(active = true, reason = "")
    }
}

/** Signs in, shows the catalog gate with the signed-in state and opens [route] from the shell's top navigation. */
fun ComposeContentTestRule.openShellOn(standIns: StandIns, route: String): AppContainer {
    val (container, state) = standIns.signedIn()
    setContent { ReadyCatalogGate(container, SessionUiState.Ready(state)) }
    waitForText(route)
    onAllNodesWithText(route)[0].performClick()
    return container
}

/** Waits until some node matches; on a timeout the screen's tree is printed to the test's output. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) = try {
    waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
} catch (timeout: Throwable) {
    println(onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    throw timeout
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) = waitFor(hasText(text, substring = true), timeoutMs)

/**
 * Runs the main looper in 10 ms steps, about as fast as the checks come, so the player loads its
 * stream without its clock racing ahead, until [done] holds.
 */
fun ComposeTestRule.waitForPlayer(timeoutMs: Long = 20_000, done: () -> Boolean) = waitUntil(timeoutMs) {
    ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    done()
}

/** Taps the player until its controls show [text]: a tap before it settles as ready is not taken. */
fun ComposeTestRule.tapPlayerUntil(text: String) = waitUntil(20_000) {
    onRoot().performTouchInput { click(center) }
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/** Presses each key on the TV remote, letting the app's clocks and network answer after each. */
fun ComposeTestRule.press(remote: TvRemote, vararg keys: String) = keys.forEach { key ->
    remote.press(key)
    settle(remote)
}

fun ComposeTestRule.settle(remote: TvRemote) {
    mainClock.advanceTimeBy(1_000)
    remote.settle()
    waitForIdle()
}

/** The focused texts on screen. */
fun TvRemote.focused() = screenText().filter { it.startsWith("▶") }.joinToString(" ") { it.removePrefix("▶ ") }
