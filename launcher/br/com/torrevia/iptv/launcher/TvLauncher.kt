package br.com.torrevia.iptv.launcher

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import br.com.torrevia.iptv.MainActivity
import br.com.torrevia.iptv.TorreViaApp
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.stubs.BackendStandIn
import br.com.torrevia.iptv.stubs.XtreamStandIn
import java.io.File
import kotlin.system.exitProcess
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a TV would, with Robolectric as its host: runs [TvSession] in Robolectric's
 * runner (Android exists only inside it), then exits.
 */
object TvLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(TvSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * The host's session: the stand-ins of stubs/ on this machine with the data of stubs/standins.json,
 * the app's backend setting and F1 overview address pointed at them, MainActivity launched as the
 * launcher does, and the TV remote played from standard input, one key a line (up, down, left,
 * right, ok, back, guide, menu, `type TEXT`), until EOF or `quit`. After each line the screen is printed as text,
 * the focused texts marked, and drawn to a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvSession {
    @Test
    fun run() {
        val data = JSONObject(File("stubs/standins.json").readText())
        val xtreamServer = MockWebServer().apply { dispatcher = XtreamStandIn.fromData(data.getJSONObject("xtream")); start() }
        val backendServer = MockWebServer().apply { dispatcher = BackendStandIn.fromData(data, xtreamServer.url("/").toString()); start() }
        NetworkFactory.baseUrl = backendServer.url("/").toString()
        ApplicationProvider.getApplicationContext<TorreViaApp>().container.f1Repository.overviewUrl =
            backendServer.url("/api/v1/f1/overview.php").toString()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val remote = TvRemote()
        remote.settle(2_000)
        var screen = 0
        fun show(line: String) {
            // The screen is read once it has stopped changing, as the app's network calls answer.
            var before = remote.screenText()
            for (round in 1..15) {
                remote.settle()
                val after = remote.screenText()
                if (after == before && round > 1) break
                before = after
            }
            val png = File("target/screens/%03d.png".format(screen++)).absoluteFile
            remote.screenshot(png)
            println("== $line")
            remote.screenText().forEach(::println)
            println("== screen: $png")
            System.out.flush()
        }
        show("start")
        for (line in generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }) {
            if (line == "quit") break
            runCatching { if (line.startsWith("type ")) remote.type(line.removePrefix("type ")) else remote.press(line) }
                .onFailure { println("== ${it.message}") }
            show(line)
        }
        activity.pause().stop().destroy()
        xtreamServer.shutdown()
        backendServer.shutdown()
    }
}
