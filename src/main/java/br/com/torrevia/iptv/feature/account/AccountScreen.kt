/*
 * Lays out the account area as a tab column beside a content pane. AccountScreen owns all loaded
 * data and the Pix checkout state in remembered MutableState holders, which it passes to the tab
 * panels and helper functions that write into them. On first composition it loads the account with
 * referrals, then plans, then the referral network. Each tab change clears the portal QR link, and
 * the privacy tab requests a new one. Setting payment both shows the Pix dialog over the screen
 * and starts a status polling loop keyed by the payment id.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PlanDto
import br.com.torrevia.iptv.core.network.PlansResponse
import br.com.torrevia.iptv.core.network.ReferralNetworkRowDto
import br.com.torrevia.iptv.core.network.ReferralSummaryDto
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.telemetry.Telemetry
import br.com.torrevia.iptv.data.account.AccountRepository
import br.com.torrevia.iptv.feature.settings.AppSettingsPanel
import br.com.torrevia.iptv.feature.settings.ProfilePanel
import br.com.torrevia.iptv.feature.settings.SettingsButton
import br.com.torrevia.iptv.ui.components.ScreenBackground
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the texts come from here; the tab order follows AccountTab.entries.
 */
private val AccountTab.label: String
    get() = when (this) {
        AccountTab.OVERVIEW -> "Visão geral"
        AccountTab.PLANS -> "Planos"
        AccountTab.REFERRALS -> "Indicações"
        AccountTab.PRIVACY -> "Privacidade"
        AccountTab.SETTINGS -> "Configurações"
        AccountTab.PROFILE -> "Perfil"
    }

/**
 * The client's account: its status and accesses, the plans paid by Pix, referrals, the portal
 * link, settings and profile. With requiresRenewal it opens on the plans. onRenewSubscription runs
 * after a courtesy renewal or a finished payment, once the account has reloaded.
 */
@Composable
fun AccountScreen(
    session: AccountRepository,
    backgroundUrl: String,
    adultAccessManager: AdultAccessManager,
    onLogout: () -> Unit,
    requiresRenewal: Boolean = false,
    onAdultAccessExpired: () -> Unit = {},
    onRenewSubscription: suspend () -> Unit = {},
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
) {
    val repository = session
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holders are kept as MutableState objects, not delegated vars, because loadAccount,
    // requestCourtesy and the payment helpers receive them and write into them.
    val account = remember { mutableStateOf<AccountResponse?>(null) }
    val referrals = remember { mutableStateOf<ReferralSummaryDto?>(null) }
    val plans = remember { mutableStateOf<PlansResponse?>(null) }
    val message = remember { mutableStateOf("") }
    val payment = remember { mutableStateOf<PaymentCreateResponse?>(null) }
    val paymentMessage = remember { mutableStateOf("") }
    val paymentApproved = remember { mutableStateOf(false) }
    val paymentStatus = remember { mutableStateOf("") }
    val paymentError = remember { mutableStateOf("") }
    // 0 means no Pix is being created. The panels treat any other value as busy.
    val busyPlanId = remember { mutableStateOf(0) }
    val paymentDeviceNames = remember { mutableStateOf(emptyList<String>()) }
    val paymentUnitPrice = remember { mutableStateOf(0.0) }
    val courtesyBusy = remember { mutableStateOf(false) }
    val courtesyMessage = remember { mutableStateOf("") }
    val network = remember { mutableStateOf(emptyList<ReferralNetworkRowDto>()) }
    val portalQrTitle = remember { mutableStateOf("") }
    val portalQrUrl = remember { mutableStateOf<String?>(null) }
    // Chosen once. remember has no key, so a later change of requiresRenewal does not switch tabs.
    var tab by remember { mutableStateOf(if (requiresRenewal) AccountTab.PLANS else AccountTab.OVERVIEW) }
    // Read once from Telemetry, then flipped locally and written back by the settings panel's
    // callback.
    var locationConsent by remember { mutableStateOf(Telemetry.locationConsent(context)) }
    val profileRequester = remember { FocusRequester() }
    // The selected tab is the one focus enters by; shown for a renewal, it takes focus on arrival.
    val tabRequester = contentEntryRequester ?: remember { FocusRequester() }
    // One courtesy callback shared by the overview, the plans panel and the Pix dialog, so all
    // three act on the same busy flag and messages.
    val onCourtesy = requestCourtesyAction(
        scope, courtesyBusy, account, courtesyMessage, repository, onRenewSubscription, payment, paymentMessage,
        paymentApproved, referrals, message,
    )
    // Reloads only the account and referral summary, not the plans or network. The settings and
    // profile panels use it.
    val reload: () -> Unit = { scope.launch { loadAccount(repository, account, referrals, message) } }

    // The Unit key runs this once per entry into composition. Focus is requested before the loads
    // so the plans tab is focused at once. runCatching absorbs the exception requestFocus throws
    // when the requester is not attached yet. The loads run one after another.
    LaunchedEffect(Unit) {
        if (requiresRenewal) runCatching { tabRequester.requestFocus() }
        loadAccountAndReferrals(repository, account, referrals, message)
        loadPlans(repository, plans, message)
        // If the network request fails, the list stays empty and no message is shown.
        repository.referralsNetwork().onSuccess { network.value = it.rows }
    }
    LaunchedEffect(tab) {
        // The referrals tab writes to the same link holder, so it is cleared on every tab change
        // to keep a withdrawal QR from showing on the privacy tab.
        portalQrUrl.value = null
        if (tab == AccountTab.PRIVACY) fetchIndexPortalLink(repository, portalQrTitle, portalQrUrl, message)
    }
    // Polls the open Pix every 5 s until it is approved or can no longer be paid.
    LaunchedEffect(payment.value?.payment?.paymentId) {
        // A new payment id restarts the loop. Clearing payment changes the key and cancels the
        // running loop.
        val created = payment.value?.payment ?: return@LaunchedEffect
        paymentStatus.value = created.status
        // The loop ends once the payment is approved or pixUnavailable accepts the status. A
        // failed status request just waits another 5 s.
        while (!paymentApproved.value && !pixUnavailable(paymentStatus.value)) {
            delay(5_000)
            repository.paymentStatus(created.paymentId).onSuccess { response ->
                paymentStatus.value = response.payment?.status.orEmpty()
                // Trimmed and lowercased, so a status of "APPROVED " also counts as approved.
                paymentApproved.value = paymentStatus.value.trim().lowercase() == "approved"
                // A blank status label keeps the previous message.
                paymentMessage.value = if (paymentApproved.value) "Pagamento aprovado!" else response.statusLabel.ifBlank { paymentMessage.value }
            }
        }
    }

    ScreenBackground(backgroundUrl, scrim = Color(0xCC05070B)) {
        Row(Modifier.fillMaxSize().padding(28.dp)) {
            Column(Modifier.width(210.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                UltraText("Minha conta", fontSize = 24, bold = true)
                AccountTab.entries.forEachIndexed { index, entry ->
                    val toTopNav = Modifier.focusProperties { if (index == 0) topNavRequester?.let { up = it } }
                    // Only the selected tab's button carries tabRequester, so focus entering the
                    // content lands on the current tab.
                    SettingsButton(entry.label, tab == entry, Modifier.fillMaxWidth().then(toTopNav), if (tab == entry) tabRequester else null) { tab = entry }
                }
                SettingsButton("Sair", modifier = Modifier.fillMaxWidth(), onClick = onLogout)
            }
            Spacer(Modifier.width(24.dp))
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when (tab) {
                    AccountTab.OVERVIEW -> AccountOverview(
                        account.value, plans.value, message.value, courtesyBusy.value, courtesyMessage.value, onCourtesy,
                        busyPlanId.value,
                    ) { selection ->
                        paymentDeviceNames.value = selection.mapNotNull { (accessId, _) -> account.value?.accesses?.firstOrNull { it.id == accessId }?.username }
                        paymentUnitPrice.value = selection.firstOrNull()?.second?.price ?: 0.0
                        scope.launch {
                            // The selection and the empty list are wrapped in fresh, unremembered
                            // holders only because createAccountPayment takes MutableState. Writes
                            // into those two holders are not seen by the screen.
                            createAccountPayment(
                                repository, mutableStateOf(selection), busyPlanId, paymentError, paymentApproved,
                                mutableStateOf(emptyList()), payment, paymentMessage,
                            )
                        }
                    }
                    // The busy flag is derived from busyPlanId, and a payment error takes
                    // precedence over the general message.
                    AccountTab.PLANS -> DevicePlansPanel(
                        account.value, plans.value, paymentError.value.ifBlank { message.value }, busyPlanId.value != 0,
                        courtesyBusy.value, courtesyMessage.value, onCourtesy,
                    ) { plan, slots ->
                        scope.launch {
                            createPlanPayment(
                                plan, repository, slots, busyPlanId, paymentError, paymentApproved, account,
                                paymentDeviceNames, paymentUnitPrice, payment, paymentMessage,
                            )
                        }
                    }
                    // The referrals tab shares portalQrTitle and portalQrUrl with the privacy tab.
                    AccountTab.REFERRALS -> AccountReferrals(referrals.value, network.value, portalQrTitle, portalQrUrl, message, repository, scope)
                    AccountTab.PRIVACY -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        UltraText(portalQrTitle.value.ifBlank { "MINHA CONTA NO CELULAR" }, fontSize = 18, bold = true)
                        UltraText("Leia o QR Code para ver seus dados e pedidos de privacidade no celular.", fontSize = 13, color = UltraColors.muted)
                        // Until a link arrives, this shows the last message, or "Gerando
                        // acesso..." when there is none.
                        portalQrUrl.value?.let { PortalQr(it) } ?: UltraText(message.value.ifBlank { "Gerando acesso..." }, fontSize = 13)
                    }
                    AccountTab.SETTINGS -> AppSettingsPanel(
                        account.value, repository, reload, adultAccessManager, locationConsent,
                        onLocationChange = {
                            locationConsent = !locationConsent
                            Telemetry.setLocationConsent(context, locationConsent)
                        },
                        onParentalLock = onAdultAccessExpired,
                    )
                    // The profile panel's fourth argument returns to the overview tab.
                    AccountTab.PROFILE -> ProfilePanel(account.value, repository, reload, { tab = AccountTab.OVERVIEW }, profileRequester)
                }
            }
        }
    }
    // Shown whenever payment is set, on top of every tab. onBackToPlans clears payment, which also
    // stops the polling effect.
    payment.value?.let { created ->
        NativeDevicePixDialog(
            created, paymentDeviceNames.value, paymentUnitPrice.value, paymentMessage.value, paymentApproved.value,
            pixUnavailable(paymentStatus.value),
            onBackToPlans = { payment.value = null },
            onContinue = {
                scope.launch {
                    // Runs in the screen's scope, so it is cancelled if the screen leaves
                    // composition.
                    continueAfterPayment(repository, account, referrals, plans, message, payment, paymentMessage, paymentApproved, onRenewSubscription)
                }
            },
            courtesy = account.value?.courtesy,
            courtesyBusy = courtesyBusy.value,
            courtesyMessage = courtesyMessage.value,
            onCourtesy = onCourtesy,
        )
    }
}

// Status of the subscription, the courtesy renewal and, for accounts billed per access, each
// access with the plans to renew it.
@Composable
private fun AccountOverview(
    account: AccountResponse?,
    plans: PlansResponse?,
    message: String,
    courtesyBusy: Boolean,
    courtesyMessage: String,
    onCourtesy: () -> Unit,
    busyPlanId: Int,
    onPay: (List<Pair<Int, PlanDto>>) -> Unit,
) {
    // Maps access id to plan id, so each access has at most one chosen plan. The map is local to
    // this composable, so it is lost when another tab replaces the overview.
    val selected = remember { mutableStateOf(emptyMap<Int, Int>()) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Uses the customer name, or the username when the name is blank or the account is
                // not loaded.
                UltraText(account?.customerName?.ifBlank { null } ?: account?.username.orEmpty(), fontSize = 22, bold = true)
                UltraText(if (account?.licenseActive == true) "Assinatura ativa" else "Assinatura vencida", fontSize = 14, color = if (account?.licenseActive == true) Color(0xFF7BE0A4) else UltraColors.red)
                // Shows the formatted expiry, then the raw expiry, then "Sem vencimento". The day
                // count is appended only when daysLeft is not null.
                if (account != null) UltraText("Vencimento: ${account.expiresAtDisplay.ifBlank { account.expiresAt.ifBlank { "Sem vencimento" } }}" + (account.daysLeft?.let { " • $it dias" } ?: ""), fontSize = 13)
                if (message.isNotBlank()) UltraText(message, fontSize = 12, color = UltraColors.muted)
            }
        }
        item { CourtesyAction(account?.courtesy, courtesyBusy, courtesyMessage, onCourtesy) }
        val accesses = account?.accesses.orEmpty()
        // Per-access rows and the pay button appear only once plans are loaded and the account has
        // accesses.
        if (plans != null && accesses.isNotEmpty()) {
            val row = AccountRowItemContent(accesses, plans, busyPlanId, selected)
            items(accesses.size) { row(this, it) }
            item {
                // Picks whose plan id is missing from plans are dropped. For example, {5→2, 6→9}
                // with only plan 2 loaded gives one pair, and the button reads "(1)".
                val selection = selected.value.mapNotNull { (accessId, planId) -> plans.plans.firstOrNull { it.id == planId }?.let { accessId to it } }
                if (selection.isNotEmpty()) {
                    SettingsButton(if (busyPlanId != 0) "Gerando Pix..." else "Pagar com Pix (${selection.size})") {
                        // Presses while a Pix is being created are ignored.
                        if (busyPlanId == 0) onPay(selection)
                    }
                }
            }
        }
    }
}

/**
 * Referral header with the code, counts and wallet, plus a withdrawal button and a QR beside them,
 * followed by the network rows.
 */
@Composable
private fun AccountReferrals(
    summary: ReferralSummaryDto?,
    rows: List<ReferralNetworkRowDto>,
    portalQrTitle: MutableState<String>,
    portalQrUrl: MutableState<String?>,
    message: MutableState<String>,
    repository: AccountRepository,
    scope: CoroutineScope,
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    UltraText("Código: ${summary?.code.orEmpty()}", fontSize = 18, bold = true)
                    UltraText("Indicados: ${summary?.direct ?: 0} • Rede: ${summary?.networkTotal ?: 0} • Convertidos: ${summary?.directConverted ?: 0}", fontSize = 13)
                    summary?.wallet?.let { UltraText("Disponível: ${it.availableDisplay} • Pendente: ${it.pendingDisplay} • Pago: ${it.paidDisplay}", fontSize = 13) }
                    if (!summary?.minWithdrawalDisplay.isNullOrBlank()) UltraText("Resgate mínimo: ${summary?.minWithdrawalDisplay}", fontSize = 12, color = UltraColors.muted)
                    // Asks for the withdrawal link. The QR beside the header switches to it once
                    // portalQrUrl is filled.
                    SettingsButton("Resgatar no celular") { scope.launch { fetchWithdrawPortalLink(repository, portalQrTitle, portalQrUrl, message) } }
                }
                (portalQrUrl.value ?: summary?.link?.takeIf { it.isNotBlank() })?.let { PortalQr(it) }
            }
        }
        if (rows.isEmpty()) {
            // With no network rows, a single placeholder item is shown instead.
            item(content = EmptyReferralsItem)
        } else {
            val row = ReferralItemContent(rows)
            items(rows.size) { row(this, it) }
        }
    }
}

@Composable
private fun PortalQr(url: String) {
    // The QR bitmap is rebuilt only when the URL changes.
    val bitmap = remember(url) { linkQrBitmap(url).asImageBitmap() }
    Image(bitmap, contentDescription = null, modifier = Modifier.size(200.dp))
}

/** One plan the client can pick; the pick is ignored while checkout is closed or busy. */
@Composable
internal fun PlanRow(plan: PlanDto, canCheckout: Boolean, selected: Boolean, busy: Boolean, onChoose: () -> Unit) {
    // The row stays focusable even when checkout is closed or busy; only the click is blocked.
    TvFocusableBox(
        onClick = { if (canCheckout && !busy) onChoose() },
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 10.dp,
        borderColor = if (selected) UltraColors.red else Color(0xFF344152),
        containerColor = if (selected) Color(0x553D0B18) else UltraColors.surface,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                UltraText(plan.name, fontSize = 14, bold = selected)
                // Duration and description are joined, and blank parts are left out.
                UltraText(listOf(plan.durationDisplay, plan.description).filter { it.isNotBlank() }.joinToString(" • "), fontSize = 11, color = UltraColors.muted, maxLines = 2)
            }
            // Falls back to formatting the numeric price when the server gives no price text.
            UltraText(plan.priceDisplay.ifBlank { pixCurrency(plan.price) }, fontSize = 14, bold = true)
        }
    }
}

@Composable
internal fun ReferralRow(row: ReferralNetworkRowDto) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            UltraText(row.name, fontSize = 14, bold = true, maxLines = 1)
            // Uses the formatted join date, or the raw one when it is blank.
            UltraText("Nível ${row.level} • ${row.joinedAtDisplay.ifBlank { row.joinedAt }}", fontSize = 11, color = UltraColors.muted)
        }
        UltraText(row.statusLabel, fontSize = 12, color = if (row.converted) Color(0xFF7BE0A4) else UltraColors.muted)
    }
}

internal suspend fun loadAccount(
    repository: AccountRepository,
    account: MutableState<AccountResponse?>,
    referrals: MutableState<ReferralSummaryDto?>,
    message: MutableState<String>,
) {
    // On failure, the previously loaded account stays and only the message changes. On success,
    // the message is cleared.
    repository.account()
        .onSuccess {
            account.value = it
            referrals.value = it.referrals
            message.value = ""
        }
        .onFailure { message.value = it.message ?: "Não foi possível carregar sua conta." }
    // Runs even when the account request failed. On success, it overwrites the referrals taken
    // from the account; on failure, those stay.
    repository.referralsSummary().onSuccess { referrals.value = it.referrals }
}

internal suspend fun loadPlans(repository: AccountRepository, plans: MutableState<PlansResponse?>, message: MutableState<String>) {
    // A failure here overwrites any message left by the account load.
    repository.plans()
        .onSuccess { plans.value = it }
        .onFailure { message.value = it.message ?: "Não foi possível carregar os planos." }
}

/**
 * Asks for the courtesy renewal once at a time. On success the account reloads and onRenewed
 * runs; an open Pix stays pending either way.
 */
internal fun requestCourtesy(
    scope: CoroutineScope,
    courtesyBusy: MutableState<Boolean>,
    account: MutableState<AccountResponse?>,
    courtesyMessage: MutableState<String>,
    repository: AccountRepository,
    onRenewed: suspend () -> Unit,
    payment: MutableState<PaymentCreateResponse?>,
    paymentMessage: MutableState<String>,
    paymentApproved: MutableState<Boolean>,
    referrals: MutableState<ReferralSummaryDto?>,
    message: MutableState<String>,
) {
    // busyCourtesy is set before launching, so a second press before the coroutine starts returns
    // here.
    if (courtesyBusy.value) return
    courtesyBusy.value = true
    scope.launch {
        try {
            repository.renewInTrust()
                .onSuccess { response ->
                    courtesyMessage.value = response.message.ifBlank { "Acesso liberado por 3 dias." }
                    // The account reloads before onRenewed runs. The payment holders are not
                    // touched.
                    loadAccount(repository, account, referrals, message)
                    onRenewed()
                }
                .onFailure { courtesyMessage.value = it.message ?: "Não foi possível liberar a renovação em confiança." }
        } finally {
            // Reset in finally, so the button works again after a failure, an exception or a
            // cancellation.
            courtesyBusy.value = false
        }
    }
}
