/*
 * Drives the app's Compose shell on Robolectric to find a movie by search, mark it as a favourite
 * and resume it from the history. The StandIns rule wraps the Compose rule. Each test opens the
 * shell on a route, waits for a text or content description to appear and clicks the first
 * matching node. The container returned by opening the shell exposes the player, so the history
 * test can seek and stop playback directly.
 */
package br.com.torrevia.iptv

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Search, favorites and history, each reached from the shell's top navigation. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val standIns = StandIns()
    private val compose = createComposeRule()

    /**
     * RuleChain makes StandIns the outer rule, so it is applied before the Compose rule starts and
     * torn down only after that rule ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private lateinit var container: AppContainer

    /**
     * Clicks the first node with the label, because a route's name can sit on more than one node
     * and onNodeWithText fails when several match.
     */
    private fun goTo(route: String) = compose.onAllNodesWithText(route)[0].performClick()

    private fun openMovieDetail() {
        // The favourite and history tests both start here: open the Filmes route, then go into the
        // movie's detail.
        container = compose.openShellOn(standIns, "Filmes")
        compose.waitFor(hasContentDescription("Resgate no Porto"))
        compose.onAllNodesWithContentDescription("Resgate no Porto")[0].performClick()
        // The synopsis comes with the loaded details, which also settle the favourite mark.
        compose.waitForText("Uma equipe tenta um resgate.")
    }

    @Test
    fun searchFindsAMovieAndOpensItsDetail() {
        container = compose.openShellOn(standIns, "Buscar")
        // The heading confirms the search screen before its keyboard is tapped one letter at a
        // time, each key found by its one-letter text.
        compose.waitForText("BUSCAR")
        "PORTO".forEach { key -> compose.onNode(hasText(key.toString())).performClick() }
        compose.waitFor(hasContentDescription("Resgate no Porto"))
        compose.onAllNodesWithContentDescription("Resgate no Porto")[0].performClick()
        compose.waitForText("▶ ASSISTIR")
    }

    @Test
    fun aFavoriteMovieIsListedInFavorites() {
        openMovieDetail()
        compose.onNodeWithText("☆ FAVORITO").performClick()
        // The star changing from empty to filled shows the favourite was saved before the test
        // leaves the detail.
        compose.waitForText("★ FAVORITO")
        compose.onNodeWithText("← VOLTAR").performClick()
        goTo("Favoritos")
        compose.waitFor(hasContentDescription("Resgate no Porto"))
    }

    @Test
    fun historyResumesAMovieWhereItStopped() {
        openMovieDetail()
        compose.onNodeWithText("▶ ASSISTIR").performClick()
        // Leaving the movie 30 s in keeps that position in the watch history.
        compose.waitUntil(10_000) { container.playerManager.current.value != null }
        // Seek and stop run in one block on the UI thread, so the position kept on stopping is the
        // 30 s just sought to.
        compose.runOnUiThread {
            container.playerManager.player.seekTo(30_000)
            container.playerManager.stop()
        }
        // Playback ends back on the movie's detail.
        compose.waitForText("← VOLTAR")
        compose.onNodeWithText("← VOLTAR").performClick()
        compose.waitForText("Histórico")
        goTo("Histórico")
        compose.waitForText("Resgate no Porto")
        compose.onAllNodesWithText("Resgate no Porto")[0].performClick()
        compose.waitUntil(10_000) { container.playerManager.current.value != null }
        // Held paused, the stand-in's minute of silence stays where the player resumed it.
        container.playerManager.player.pause()
        ShadowLooper.idleMainLooper()
        // Resuming from the history must open the same movie address, built on the server's base
        // URL.
        assertEquals("${standIns.xtreamServer.url("/")}movie/linha/senha/201.mkv", container.playerManager.current.value?.url)
        // The position equals the 30 000 ms seek, so the history row carried the stopped position
        // into the resume.
        assertEquals(30_000L, container.playerManager.player.currentPosition)
    }
}
