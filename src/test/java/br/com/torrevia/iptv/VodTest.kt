package br.com.torrevia.iptv

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import br.com.torrevia.iptv.launcher.TvRemote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodTest {
    private val standIns = StandIns()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    // Opens movies and the detail of the action movie, down to its related movies.
    private fun openRescueDetail(): AppContainer {
        val container = compose.openShellOn(standIns, "Filmes")
        compose.waitFor(hasContentDescription("Resgate no Porto"))
        compose.onAllNodesWithContentDescription("Resgate no Porto")[0].performClick()
        compose.waitForText("MAIS COMO ESTE")
        return container
    }

    @Test
    fun playsAMovieFromItsDetail() {
        val container = openRescueDetail()
        compose.waitForText("ASSISTIR")
        // Related by genre: the other action movie.
        compose.waitFor(hasContentDescription("Operação Fronteira"))
        compose.onNodeWithText("▶ ASSISTIR").performClick()
        compose.waitUntil(10_000) { container.playerManager.current.value != null }
        assertEquals("${standIns.xtreamServer.url("/")}movie/linha/senha/201.mkv", container.playerManager.current.value?.url)
        // Ready to play, a tap brings the controls: play, pause, and the title's information. The
        // stand-in's minute of silence plays out faster than the screen settles: held paused until
        // the controls show.
        container.playerManager.player.pause()
        compose.waitForPlayer { container.playerManager.player.playbackState == Player.STATE_READY }
        compose.tapPlayerUntil("Assistir")
        compose.onNodeWithText("▶  Assistir").performClick()
        compose.waitForText("❚❚  Pausar")
        compose.onNodeWithText("❚❚  Pausar").performClick()
        compose.waitForText("▶  Assistir")
        assertFalse(container.playerManager.player.playWhenReady)
        compose.onNodeWithText("ⓘ  Informações").performClick()
        compose.waitForText("Uma equipe tenta um resgate.")
    }

    @Test
    fun leavingThePlayerReopensTheRelatedMovieThatPlayed() {
        val container = openRescueDetail()
        compose.onAllNodesWithContentDescription("Operação Fronteira").onLast().performClick()
        compose.waitForText("Agentes cruzam a fronteira.")
        compose.onNodeWithText("▶ ASSISTIR").performClick()
        compose.waitUntil(10_000) { container.playerManager.current.value?.key == "movie:206" }
        container.playerManager.player.pause()
        compose.waitForPlayer { container.playerManager.player.playbackState == Player.STATE_READY }
        // BACK from the player reopens the detail of the movie that played.
        compose.press(TvRemote(), "back")
        compose.waitForText("Agentes cruzam a fronteira.")
    }

    @Test
    fun playsAnEpisodeFromTheSeriesDetail() {
        val container = compose.openShellOn(standIns, "Séries")
        compose.waitFor(hasContentDescription("Vale Sombrio"))
        compose.onAllNodesWithContentDescription("Vale Sombrio")[0].performClick()
        compose.waitForText("O Começo")
        compose.onNodeWithText("O Começo").performClick()
        compose.waitUntil(10_000) { container.playerManager.current.value != null }
        val target = container.playerManager.current.value!!
        assertEquals("${standIns.xtreamServer.url("/")}series/linha/senha/3001.mp4", target.url)
        assertEquals("301" to 1, target.seriesId to target.episodeNumber)
        // The stand-in's minute of silence plays out faster than the screen settles: held paused,
        // the player's episode list switches to another episode of the series.
        container.playerManager.player.pause()
        compose.waitForPlayer { container.playerManager.player.playbackState == Player.STATE_READY }
        compose.tapPlayerUntil("Episódios")
        compose.onNodeWithText("☰  Episódios").performClick()
        compose.waitForText("2 A Volta")
        assertEquals("episode:3001", container.playerManager.current.value?.key)
        compose.onNodeWithText("2 A Volta").performClick()
        compose.waitForPlayer { container.playerManager.current.value?.key == "episode:3002" }
        assertEquals("Vale Sombrio • T1 E2", container.playerManager.current.value?.subtitle)
    }
}
