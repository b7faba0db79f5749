package br.com.torrevia.iptv

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    // Types on the app's own keyboard, one key at a time, and confirms.
    private fun typeInto(field: String, text: String) {
        compose.onNodeWithText(field).performClick()
        compose.waitForText("OK")
        text.forEach { key -> compose.onNode(hasText(key.toString())).performClick() }
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun signsInAndKeepsTheRefusedLicenceBehindTheRenewalScreen() {
        compose.waitForText("Entrar na sua conta")
        // The stand-in offers no trial, so the trial button stays away.
        assertTrue(compose.onAllNodesWithText("TESTAR GRÁTIS", substring = true).fetchSemanticsNodes().isEmpty())
        typeInto("Usuário ou e-mail", "ana")
        typeInto("Senha", "segredo")
        compose.onNodeWithText("ENTRAR").performClick()
        // The refused licence opens the account on its plans instead of the catalog.
        compose.waitForText("Escolha seu plano")
        // The remote starts on the tab the account opens on.
        compose.waitFor(isFocused() and hasText("Planos"))
        assertTrue(compose.onAllNodesWithText("TV ao vivo").fetchSemanticsNodes().isEmpty())
    }
}
