package br.com.torrevia.iptv

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import br.com.torrevia.iptv.stubs.BackendStandIn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.RobolectricTestRunner

/** Football and F1, each opened from the shell's top navigation. */
@RunWith(RobolectricTestRunner::class)
class SportsTest {
    private val standIns = StandIns()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    // The schedules load after short pauses on the screen's clock, so it moves on while waiting.
    private fun waitAdvancing(text: String) {
        repeat(80) {
            compose.mainClock.advanceTimeBy(250)
            if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(100)
        }
        compose.waitForText(text, timeoutMs = 1)
    }

    @Test
    fun aMatchAboutToStartPlaysOnItsChannel() {
        val kickoff = System.currentTimeMillis() + 10 * 60_000L
        standIns.backend.matches += BackendStandIn.Match("m1", "Cruzeiro", "Bahia", "Brasileirão", kickoff, listOf("102"))
        standIns.xtream.offAir += "102"
        val container = compose.openShellOn(standIns, "Futebol")
        compose.waitForText("Cruzeiro x Bahia")
        compose.onAllNodesWithText("Cruzeiro x Bahia")[0].performClick()
        compose.waitForText("ONDE ASSISTIR")
        compose.waitForText("Canal Esportes")
        compose.onAllNodesWithText("Canal Esportes")[0].performClick()
        compose.waitUntil(10_000) { container.playerManager.current.value != null }
        assertEquals("${standIns.xtreamServer.url("/")}live/linha/senha/102.ts", container.playerManager.current.value?.url)
        // The channel opens fullscreen; its stream is off the air, so after the reconnection
        // attempts the player reports the failure.
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper(1_500, TimeUnit.MILLISECONDS)
            container.playerManager.failure.value != null
        }
        compose.waitForText("Não foi possível reproduzir este canal agora.")
    }

    @Test
    fun theAgendaListsTheMonthAndACompetitionShowsItsTable() {
        val now = System.currentTimeMillis()
        standIns.backend.matches += listOf(
            BackendStandIn.Match("m2", "Cruzeiro", "Bahia", "Brasileirão", now - 3 * 3_600_000L, emptyList(), 2, 1),
            BackendStandIn.Match("m3", "Santos", "Vitória", "Brasileirão", now - 4 * 3_600_000L, emptyList(), 0, 0),
        )
        compose.openShellOn(standIns, "Futebol")
        compose.waitForText("Agenda")
        compose.onAllNodesWithText("Agenda")[0].performClick()
        waitAdvancing("Cruzeiro 2 x 1 Bahia")
        // The first competition is chosen, with its table above its calendar.
        compose.onAllNodesWithText("Campeonatos")[0].performClick()
        waitAdvancing("1 J  1 SG  3 P")
        waitAdvancing("1 J  0 SG  1 P")
    }

    @Test
    fun f1ShowsTheNextRaceAndTheStandings() {
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val raceAt = utc.format(Date(System.currentTimeMillis() + 3 * 86_400_000L))
        standIns.backend.f1Overview = JSONObject().put("enabled", true)
            .put("data", JSONObject().put("season", 2026)
                .put("races", JSONArray().put(JSONObject().put("id", 1).put("round", 18).put("name", "GP de São Paulo").put("country", "Brasil")
                    .put("circuit", "Interlagos").put("date", raceAt.take(10)).put("at", raceAt)))
                .put("drivers", JSONArray().put(JSONObject().put("position", 1).put("name", "Piloto Líder").put("team", "Equipe Azul").put("points", 300)))
                .put("teams", JSONArray().put(JSONObject().put("id", "azul").put("position", 1).put("name", "Equipe Azul").put("points", 500))))
            .put("channel_links", JSONArray().put(JSONObject().put("id", "102").put("name", "Canal Esportes")))
        compose.openShellOn(standIns, "F1")
        compose.waitForText("Temporada 2026")
        compose.waitForText("GP de São Paulo")
        compose.waitForText("Piloto Líder")
        compose.waitForText("Canal Esportes")
    }
}
