/*
 * Robolectric tests for the account area. AccountScreen is driven with the accountRepository and
 * adultAccessManager of a container signed in through StandIns. Each screen test calls openAccount
 * first, which waits for the plan text "Mensal" before tabs and buttons are clicked by their
 * visible text. The Pix test swaps the dispatcher of standIns.backendServer mid-test so that only
 * payment_status.php answers approved. The last test calls updateProfile directly inside
 * runBlocking.
 */
package br.com.torrevia.iptv

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.torrevia.iptv.feature.account.AccountScreen
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Robolectric runner lets the Compose rule render on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val standIns = StandIns()
    private val compose = createComposeRule()

    /**
     * standIns is the outer rule, so it starts before the compose rule and finishes after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private fun openAccount() {
        val (container, _) = standIns.signedIn()
        compose.setContent { AccountScreen(container.accountRepository, "", container.adultAccessManager, onLogout = {}, requiresRenewal = true) }
        // Waiting for "Mensal" means the plans have rendered before any test clicks on them.
        compose.waitForText("Mensal")
    }

    @Test
    fun aPixStaysPendingUntilThePaymentIsApproved() {
        openAccount()
        // The text can match more than one node, so the first match is clicked.
        compose.onAllNodesWithText("Mensal")[0].performClick()
        compose.onNodeWithText("GERAR PIX").performClick()
        compose.waitForText("Aguardando pagamento")
        // The billing stand-in answers unpaid, so a poll keeps the Pix pending.
        Thread.sleep(5_500)
        // waitForIdle lets recomposition settle before the check that no confirmation text,
        // matched as a substring, exists yet.
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Pagamento confirmado", substring = true).fetchSemanticsNodes().isEmpty())
        // Only here, in the test, does the payment turn paid.
        val billing = standIns.backend
        // The previous dispatcher is kept in billing, so every other path is answered as before.
        // Only paths starting with payment_status.php get the approved body with license_active
        // true.
        standIns.backendServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path.orEmpty().startsWith("/api/v1/payment_status.php")) {
                    MockResponse().setBody("""{"ok":true,"payment":{"payment_id":1,"status":"approved"},"license_active":true}""")
                } else {
                    billing.dispatch(request)
                }
        }
        // The 15 s timeout leaves room for the next poll to read the approved status.
        compose.waitForText("Pagamento confirmado", timeoutMs = 15_000)
    }

    @Test
    fun theReferralsShowTheAccountsCode() {
        openAccount()
        // Opens the Indicações tab, which must show the referral code "ANA" for the signed-in
        // account.
        compose.onNodeWithText("Indicações").performClick()
        compose.waitForText("Código: ANA")
    }

    @Test
    fun theCourtesyRenewalIsRefused() {
        openAccount()
        compose.onNodeWithText("Visão geral").performClick()
        compose.waitForText("Assinatura vencida")
        // The button is found by its exact text, including the bullet and "3 DIAS".
        compose.onNodeWithText("RENOVAR EM CONFIANÇA • 3 DIAS").performClick()
        compose.waitForText("Renovação em confiança indisponível")
    }

    /**
     * The arguments are name, e-mail, phone and document, followed by the current password last. A
     * null means that field is not sent.
     */
    @Test
    fun aProfileChangeNeedsTheAccountsPasswordAndKeepsWhatWasNotSent() = runBlocking {
        val account = standIns.signedIn().first.accountRepository
        // A wrong password gives a failed Result whose message is exactly "Senha atual
        // incorreta.".
        assertEquals("Senha atual incorreta.", account.updateProfile("Ana Souza", null, null, null, "errada").exceptionOrNull()?.message)
        // The e-mail alone is sent first, then the name alone, both with the right password.
        account.updateProfile(null, "ana@mail.com", null, null, "segredo").getOrThrow()
        account.updateProfile("Ana Souza", null, null, null, "segredo").getOrThrow()
        // Both values are still set afterwards, so sending null for a field left its stored value
        // untouched.
        assertEquals("Ana Souza" to "ana@mail.com", account.profile().getOrThrow().let { it.customerName to it.email })
    }
}
