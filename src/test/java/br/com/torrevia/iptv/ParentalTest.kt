/*
 * Checks on Robolectric that an adult category under Filmes opens only after the right PIN. A
 * wrong PIN shows the error and keeps the category's titles hidden; the right one shows them and
 * leaves the adult access manager unlocked.
 */
package br.com.torrevia.iptv

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
class ParentalTest {
    private val standIns = StandIns()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private fun enterPin(pin: String) {
        // Each digit is found by its own text on the PIN pad, and OK then submits the entry.
        pin.forEach { digit -> compose.onNode(hasText(digit.toString())).performClick() }
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun anAdultCategoryOpensOnlyWithThePin() {
        val container = compose.openShellOn(standIns, "Filmes")
        compose.waitForText("Adultos")
        // Uses a substring match because the category label carries more than the word, and takes
        // the first match.
        compose.onAllNodesWithText("Adultos", substring = true)[0].performClick()
        compose.waitForText("Conteúdo adulto")
        enterPin("1234")
        compose.waitForText("PIN incorreto.")
        // After the refusal no node has the adult movie's description, so nothing from the
        // category was shown.
        assertTrue(compose.onAllNodesWithContentDescription("Sessão Reservada").fetchSemanticsNodes().isEmpty())
        enterPin("0000")
        compose.waitFor(hasContentDescription("Sessão Reservada"))
        assertTrue(container.adultAccessManager.isUnlocked())
    }
}
