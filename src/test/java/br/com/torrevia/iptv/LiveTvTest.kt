package br.com.torrevia.iptv

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import br.com.torrevia.iptv.launcher.TvRemote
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
        // The list opens on the provider's first category, Notícias.
        compose.waitForText("Canal Notícias")
        compose.onAllNodesWithText("Esportes")[0].performClick()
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
        // The button acts once the player has found the channel in its list.
        compose.waitUntil(20_000) {
            compose.onNodeWithText("♡  Adicionar aos favoritos").performClick()
            container.catalogRepository.isLiveFavorite("live:102")
        }
        compose.waitForText("Remover dos favoritos")
        // The controls' schedule button opens the channel's schedule; the remote's guide key, the guide.
        compose.onNodeWithText("☰  Programação").performClick()
        compose.waitFor(hasText("Programação"))
        val remote = TvRemote()
        compose.press(remote, "back", "back", "guide")
        compose.waitForText("CATEGORIAS")
        compose.onAllNodesWithText("Notícias")[0].performClick()
        compose.waitForText("Canal Notícias")
        compose.onAllNodesWithText("Canal Notícias")[0].performClick()
        compose.waitUntil(10_000) { container.playerManager.current.value?.key == "live:101" }
    }

    @Test
    fun theRemotePlaysAChannelOpensItFullscreenChangesChannelAndAsksThePinForAdults() {
        container = compose.openShellOn(standIns, "Início")
        val remote = TvRemote()
        // From the top navigation into the categories, down to Notícias, and OK chooses it.
        compose.press(remote, "right", "right", "ok")
        repeat(3) { compose.settle(remote) }
        compose.press(remote, "down")
        while (remote.focused() != "Notícias") compose.press(remote, "down")
        compose.press(remote, "ok")
        compose.waitForText("Canal Cidade")
        // OK plays the focused channel, and a second OK opens it fullscreen.
        compose.press(remote, "right")
        assertTrue(remote.focused().startsWith("Canal Notícias"))
        compose.press(remote, "ok")
        assertEquals("live:101", container.playerManager.current.value?.key)
        compose.press(remote, "ok")
        assertTrue(remote.screenText().none { it.contains("CATEGORIAS") })
        // Right changes channel within the category.
        compose.press(remote, "right")
        assertEquals("live:104", container.playerManager.current.value?.key)
        // Back on the list, the locked adult category asks for the PIN, and refuses a wrong one.
        container.playerManager.player.pause()
        // Categories keep the provider's order: Notícias, Esportes, Adultos.
        compose.press(remote, "back", "left", "down", "down")
        assertEquals("🔒 Adultos", remote.focused())
        compose.press(remote, "ok")
        compose.waitForText("Digite o PIN para continuar.")
        repeat(2) { compose.settle(remote) }
        assertEquals("1", remote.focused().substringAfterLast(' '))
        compose.press(remote, "ok", "ok", "ok", "ok", "down", "down", "down", "right", "right", "ok")
        compose.waitForText("PIN incorreto.")
        assertTrue(container.playerManager.current.value?.key == "live:104" && !container.adultAccessManager.isUnlocked())
    }
}
