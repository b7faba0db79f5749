/*
 * Checks that the update overlay shows a version on the server that is newer than the running
 * build, along with that version's name.
 */
package br.com.torrevia.iptv

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import br.com.torrevia.iptv.core.update.AppUpdateOverlay
import br.com.torrevia.iptv.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val standIns = StandIns()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun aNewerVersionOnTheServerIsOffered() {
        val (container, _) = standIns.signedIn()
        standIns.backend.latestVersion = BackendStandIn.Version(BuildConfig.VERSION_CODE + 1, "1.4.22")
        compose.setContent {
            val state by container.appUpdateManager.uiState.collectAsState()
            AppUpdateOverlay(state, onPrimary = {}, onLater = { container.appUpdateManager.later() })
        }
        runBlocking { container.appUpdateManager.checkForUpdate() }
        compose.waitForText("NOVA VERSÃO DISPONÍVEL")
        compose.waitForText("TorreVia 1.4.22")
    }
}
