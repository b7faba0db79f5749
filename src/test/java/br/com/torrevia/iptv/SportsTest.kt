package br.com.torrevia.iptv

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        standIns.xtream.offAir += "102"
        val container = compose.openShellOn(standIns, "Futebol")
        compose.waitForText("Cruzeiro x Bahia")
        compose.onAllNodesWithText("Cruzeiro x Bahia")[0].performClick()
        compose.waitForText("ONDE ASSISTIR")
        // The league's table, worked out from its scored matches, shows under Classificação.
        compose.onNodeWithText("Classificação").performClick()
        compose.waitForText("1 J  1 SG  3 P")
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
        compose.openShellOn(standIns, "F1")
        compose.waitForText("Temporada 2026")
        compose.waitForText("GP de São Paulo")
        compose.waitForText("Piloto Líder")
        compose.waitForText("Canal Esportes")
    }
}
