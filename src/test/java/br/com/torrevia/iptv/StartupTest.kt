package br.com.torrevia.iptv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnSignIn() {
        // Unlike waitForText, a timeout here fails without printing the screen's tree.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Entrar na sua conta").fetchSemanticsNodes().isNotEmpty() }
    }
}
