package br.com.torrevia.iptv

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val standIns = StandIns()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun syncsTheLineAndPlaysAChannel() {
        val (container, state) = standIns.signedIn()
        compose.setContent { ReadyCatalogGate(container, SessionUiState.Ready(state)) }
        compose.waitForText("TV ao vivo")
        compose.onNodeWithText("TV ao vivo").performClick()
        compose.waitForText("Canal Esportes")
        compose.onAllNodesWithText("Canal Esportes")[0].performClick()
        compose.waitUntil(10_000) { container.playerManager.current.value != null }
        assertEquals("${standIns.xtreamServer.url("/")}live/linha/senha/102.ts", container.playerManager.current.value?.url)
    }
}
