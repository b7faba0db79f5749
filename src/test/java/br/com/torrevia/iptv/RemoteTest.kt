/*
 * Drives the app shell only through TvRemote key presses on Robolectric, checking focus by the
 * label the remote reports. openShell must run first, since it creates the remote that press,
 * settle and focused use. choose then walks the top navigation in AppRoute order. The tests check
 * that every route can be entered with down and left with up. They also check that back from a
 * match, a search result or a resumed title returns focus to the item it came from.
 */
package br.com.torrevia.iptv

import androidx.compose.ui.test.junit4.v2.createComposeRule
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.launcher.TvRemote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each route driven with the TV remote's keys from the shell's top navigation. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val standIns = StandIns()
    private val compose = createComposeRule()
    /**
     * Set by openShell, so press, settle and focused fail if a test calls them before it.
     */
    private lateinit var remote: TvRemote

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private fun press(vararg keys: String) = compose.press(remote, *keys)

    private fun settle() = compose.settle(remote)

    private fun focused() = remote.focused()

    // Opens the shell on its home, and focuses the first tab of the top navigation with the remote.
    private fun openShell(): AppContainer {
        val container = compose.openShellOn(standIns, AppRoute.HOME.label)
        remote = TvRemote()
        press("right")
        return container
    }

    // Moves along the top navigation from [from] to [route] and chooses it.
    private fun choose(route: AppRoute, from: AppRoute = AppRoute.HOME) {
        // Presses right once per step of enum order, so the navigation order must match
        // AppRoute's. If the route comes before from, the count is negative, nothing is pressed
        // and the assertion below fails.
        repeat(route.ordinal - from.ordinal) { press("right") }
        assertEquals(route.label, focused())
        press("ok")
        repeat(4) { settle() }
    }

    /**
     * A focused label outside this list is taken to mean focus is inside a screen.
     */
    private val tabs = AppRoute.entries.map { it.label }

    @Test
    fun downEntersEveryRoutesContentAndUpLeavesIt() {
        openShell()
        var from = AppRoute.HOME
        AppRoute.entries.forEach { route ->
            choose(route, from)
            // A screen still loading from its server has nothing to focus yet: down is pressed again, as a viewer would.
            val deadline = System.currentTimeMillis() + 10_000
            do press("down") while (focused() in tabs && System.currentTimeMillis() < deadline)
            assertTrue("$route: ${focused()}", focused() !in tabs)
            // Presses up at most five times, stopping once focus is back on a tab, so content
            // deeper than five steps fails the next check.
            repeat(5) { if (focused() !in tabs) press("up") }
            assertTrue("$route: ${focused()}", focused() in tabs)
            // Enum order decides the direction: right while the focused tab comes before the
            // route, left otherwise. It stops once the route's own tab is focused, so the next
            // choose counts from there.
            while (focused() != route.label) press(if (AppRoute.entries.first { it.label == focused() } < route) "right" else "left")
            from = route
        }
    }

    @Test
    fun backFromAMatchReturnsToItsRow() {
        openShell()
        choose(AppRoute.FOOTBALL)
        // Two presses down from the Futebol tab reach the match row this test expects.
        press("down", "down")
        assertTrue(focused().contains("Cruzeiro x Bahia"))
        press("ok")
        assertTrue(remote.screenText().any { it.contains("ONDE ASSISTIR") })
        press("back")
        assertTrue(focused().contains("Cruzeiro x Bahia"))
        press("up", "up")
        assertEquals("Futebol", focused())
    }

    @Test
    fun backFromAResultKeepsTheQueryAndReturnsToTheResult() {
        openShell()
        choose(AppRoute.SEARCH)
        // The first key takes focus; "port" is typed on the screen's keyboard.
        assertEquals("A", focused())
        press("down", "down", "right", "ok", "left", "ok", "right", "right", "right", "ok", "right", "right", "ok")
        repeat(2) { settle() }
        // Two presses right leave the keyboard for the first result.
        press("right", "right")
        assertTrue(focused().startsWith("Resgate no Porto"))
        press("ok")
        assertTrue(focused().contains("ASSISTIR"))
        press("back")
        repeat(2) { settle() }
        // The results heading still shows the query, so back kept it.
        assertTrue(remote.screenText().any { it.contains("Resultados para \"port\"") })
        assertTrue(focused().startsWith("Resgate no Porto"))
        // The keyboard's mode key moves focus to the first key of the other layout.
        press("left", "left", "left", "left", "left", "down", "down", "down", "down", "right", "right")
        assertEquals("123", focused())
        press("ok")
        assertEquals("1", focused())
    }

    @Test
    fun backFromAResumedTitleReturnsToItsRowAndClearingKeepsFocusOnTheScreen() {
        val container = openShell()
        // The movie must already be in the catalogue; !! throws if findById finds nothing.
        val movie = runBlocking { container.catalogRepository.findById("movie", "201")!! }
        val url = "${standIns.xtreamServer.url("/")}movie/linha/senha/201.mkv"
        compose.runOnUiThread {
            // Playing from 30 000 ms and stopping at once writes a history row before the History
            // route is opened.
            container.playerManager.playVod(PlaybackTarget(movie.key, movie.title, url, "movie", contentId = movie.id), 30_000)
            container.playerManager.stop()
        }
        choose(AppRoute.HISTORY)
        press("down")
        assertTrue(focused().startsWith("Resgate no Porto"))
        press("ok")
        compose.waitUntil(10_000) { container.playerManager.current.value != null }
        // Pausing keeps playback from ending and changing the screen while back is pressed.
        container.playerManager.player.pause()
        press("back")
        repeat(2) { settle() }
        assertTrue(focused().startsWith("Resgate no Porto"))
        press("up")
        // Up from the first row lands on the clear-history button.
        assertEquals("LIMPAR HISTÓRICO", focused())
        press("ok")
        repeat(2) { settle() }
        // After clearing, focus stays on something inside the screen rather than jumping to a tab
        // or ending on nothing.
        assertTrue(focused() !in tabs && focused().isNotEmpty())
    }
}
