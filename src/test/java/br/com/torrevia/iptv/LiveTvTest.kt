package br.com.torrevia.iptv

import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val standIns = StandIns()
    private val compose = createComposeRule()
    private lateinit var container: AppContainer

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    // Syncs the line, opens live TV and chooses the sports channel.
    private fun playSportsChannel() {
        container = compose.openShellOn(standIns, "TV ao vivo")
        compose.waitForText("Canal Esportes")
        compose.onAllNodesWithText("Canal Esportes")[0].performClick()
        compose.waitUntil(10_000) { container.playerManager.current.value != null }
    }

    @Test
    fun syncsTheLineAndPlaysAChannel() {
        playSportsChannel()
        assertEquals("${standIns.xtreamServer.url("/")}live/linha/senha/102.ts", container.playerManager.current.value?.url)
    }

    @Test
    fun theFullscreenPlayerFavoritesAChannelAndSwitchesThroughTheGuide() {
        playSportsChannel()
        // The stand-in's minute of silence plays out faster than the screen settles: held paused.
        container.playerManager.player.pause()
        compose.waitForPlayer { container.playerManager.player.playbackState == Player.STATE_READY }
        // A second choice of the playing channel opens it fullscreen; a tap shows the controls.
        compose.onAllNodesWithText("Canal Esportes")[0].performClick()
        compose.waitForText("Canal Esportes")
        compose.onRoot().performTouchInput { click(center) }
        compose.waitForText("Adicionar aos favoritos")
        compose.onNodeWithText("♡  Adicionar aos favoritos").performClick()
        compose.waitForText("Remover dos favoritos")
        assertTrue(container.catalogRepository.isLiveFavorite("live:102"))
        compose.onNodeWithText("☰  Programação").performClick()
        compose.waitForText("CATEGORIAS")
        compose.onAllNodesWithText("Notícias")[0].performClick()
        compose.waitForText("Canal Notícias")
        compose.onAllNodesWithText("Canal Notícias")[0].performClick()
        compose.waitUntil(10_000) { container.playerManager.current.value?.key == "live:101" }
    }
}
