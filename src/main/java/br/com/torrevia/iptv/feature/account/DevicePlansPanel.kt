/*
 * Renders a Compose screen for picking a paid plan and the non-lifetime device slots it should
 * renew, then asking for a Pix charge. DevicePlansPanel owns the selection state: the chosen
 * device ids and the chosen plan id. From that state it derives the total and whether billing is
 * ready, then feeds them to a list of ApprovedPlanCard items and to DevicePaymentSummary. The
 * layout switches between a single scrolling list and a two-pane row, depending on the space
 * available. Every callback is ignored while `busy` is true, and onChoose is called only when a
 * plan, at least one device and billing are all present.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxWithConstraints
import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PlanDto
import br.com.torrevia.iptv.core.network.PlansResponse
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Formats with the pt-BR locale's currency instance, so 29.9 comes out in Brazilian real form,
 * like "R$ 29,90". Both the card price fallback and the summary totals use it.
 */
fun pixCurrency(value: Double): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(value)

/**
 * Keeps `selected` (device ids) and `selectedPlanId` as local remembered state, rebuilt from
 * server data when their keys change. Hands the derived values down to the summary, which only
 * reports clicks back through the toggle and create lambdas.
 */
@Composable
fun DevicePlansPanel(
    account: AccountResponse?,
    plans: PlansResponse?,
    error: String,
    busy: Boolean,
    courtesyBusy: Boolean,
    courtesyMessage: String,
    onCourtesy: () -> Unit,
    onChoose: (PlanDto, List<Int>) -> Unit
) {
    // A null account, devices or slots collapses to an empty list, which shows the "no devices"
    // text and leaves nothing selectable.
    val allSlots = account?.devices?.slots.orEmpty()
    // Lifetime slots are dropped here, so they can never be selected, counted in the total, or
    // sent to onChoose.
    val devices = allSlots.filterNot { it.isLifetime }
    // Ties on sortOrder fall back to price and then id, so the order stays stable even when the
    // server repeats a sortOrder.
    val plansList = plans?.plans.orEmpty().sortedWith(compareBy({ it.sortOrder }, { it.price }, { it.id }))
    // Keyed on `devices`, so whenever a device list unequal to the previous one arrives, the
    // user's picks are discarded and the selection resets to the slots flagged `current`.
    var selected by remember(devices) { mutableStateOf(devices.filter { it.current }.map { it.id }.toSet()) }
    // Resets to the server's currentPlanId when `plans` changes. A null plans value gives 0, and
    // if no plan has the id, selectedPlan below is null and the total is 0.0.
    var selectedPlanId by remember(plans) { mutableStateOf(plans?.currentPlanId ?: 0) }
    val selectedPlan = plansList.firstOrNull { it.id == selectedPlanId }
    // The `== true` check lets Kotlin smart-cast `plans` to non-null for the second operand. Both
    // flags must be true before a Pix can be requested.
    val billingReady = plans?.paymentsEnabled == true && plans.billingReady
    // Price rounded to cents, multiplied by the number of selected devices.
    val total = selectedPlan?.let { selected.size * (100 * it.price).roundToLong() / 100.0 } ?: 0.0

    // The constraints here measure the space the panel receives, not the screen size.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 430dp of height, the header, cards and spacings switch to their smaller sizes.
        val compactHeight = maxHeight < 430.dp
        // Narrower than 580dp, the plans and the summary stack in one list instead of sitting side
        // by side.
        val verticalMode = maxWidth < 580.dp

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(if (compactHeight) 8.dp else 14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Image(
                    painter = painterResource(R.drawable.torrevia_logo),
                    contentDescription = "Acme TV",
                    modifier = Modifier.width(if (compactHeight) 100.dp else 130.dp).height(if (compactHeight) 30.dp else 40.dp)
                )
                UltraText(
                    text = "Escolha seu plano",
                    size = if (compactHeight) 20 else 26,
                    bold = true
                )
            }

            // The message appears above the layout, and the summary still renders beneath it with
            // "Selecione um plano".
            if (plansList.isEmpty()) {
                UltraText("Nenhum plano disponível. Entre em contato com o suporte.", size = 13)
            }

            // In this mode the summary is the last item of the same lazy list, so it scrolls into
            // view after the plan cards.
            if (verticalMode) {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(6.dp)
                ) {
                    // Keying by plan id keeps each card's remembered focus state attached to its
                    // plan if the sorted order changes.
                    items(plansList, key = { it.id }) { item ->
                        ApprovedPlanCard(
                            dto = item,
                            selected = item.id == selectedPlanId,
                            compact = compactHeight,
                            onClick = {
                                if (!busy) {
                                    // Plan clicks are ignored while a charge is being created, so
                                    // the plan cannot change under an in-flight request.
                                    selectedPlanId = item.id
                                }
                            }
                        )
                    }
                    // fillAvailableHeight is left false here, so the summary lays out its device
                    // rows inline with no scroll or inner lazy list of its own.
                    item {
                        DevicePaymentSummary(
                            account = account,
                            plans = plans,
                            selected = selected,
                            plan = selectedPlan,
                            total = total,
                            billingReady = billingReady,
                            creating = busy,
                            selectionError = error,
                            courtesyLoading = courtesyBusy,
                            courtesyMessage = courtesyMessage,
                            onClaimCourtesy = onCourtesy,
                            onToggleAll = {
                                if (!busy) selected = if (selected.size == devices.size) emptySet() else devices.map { it.id }.toSet()
                            },
                            onToggle = { id -> if (!busy) selected = if (id in selected) selected - id else selected + id },
                            onCreate = {
                                if (selectedPlan != null && selected.isNotEmpty() && billingReady && !busy) {
                                    // Ids come from filtering `devices`, so they follow the device
                                    // list order rather than the click order. For example,
                                    // selecting C then A sends [A, C], and any id not among the
                                    // current devices is left out.
                                    onChoose(selectedPlan, devices.filter { it.id in selected }.map { it.id })
                                }
                            }
                        )
                    }
                }
            } else {
                // Wide mode splits the width 68/32 between the plan list and the summary, and both
                // fill the row's height.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(if (compactHeight) 10.dp else 16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the plan list scrolls in this pane. The summary scrolls separately
                    // through its own verticalScroll.
                    LazyColumn(
                        modifier = Modifier
                            .weight(0.68f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(if (compactHeight) 8.dp else 12.dp),
                        contentPadding = PaddingValues(6.dp)
                    ) {
                        items(plansList, key = { it.id }) { item ->
                            ApprovedPlanCard(
                                dto = item,
                                selected = item.id == selectedPlanId,
                                compact = compactHeight,
                                onClick = {
                                    if (!busy) {
                                        selectedPlanId = item.id
                                    }
                                }
                            )
                        }
                    }

                    // fillAvailableHeight makes the summary a scrollable column with its device
                    // list capped in height, so a long device list doesn't push the Pix button off
                    // screen.
                    DevicePaymentSummary(
                        modifier = Modifier
                            .weight(0.32f)
                            .fillMaxHeight(),
                        account = account,
                        plans = plans,
                        selected = selected,
                        plan = selectedPlan,
                        total = total,
                        billingReady = billingReady,
                        creating = busy,
                        selectionError = error,
                        courtesyLoading = courtesyBusy,
                        courtesyMessage = courtesyMessage,
                        onClaimCourtesy = onCourtesy,
                        fillAvailableHeight = true,
                        onToggleAll = {
                            if (!busy) {
                                // Counts decide the toggle. With 3 devices and 2 selected, it
                                // selects all 3; with all 3 selected, it clears the set.
                                selected = if (selected.size == devices.size) emptySet() else devices.map { it.id }.toSet()
                            }
                        },
                        onToggle = { id -> if (!busy) selected = if (id in selected) selected - id else selected + id },
                        onCreate = {
                            if (selectedPlan != null && selected.isNotEmpty() && billingReady && !busy) {
                                // The Pix button stays clickable even when drawn grey, so this
                                // guard is what actually stops an incomplete request.
                                onChoose(selectedPlan, devices.filter { it.id in selected }.map { it.id })
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws one plan as a focusable card. It grows slightly while focused or selected, colours itself
 * by selection and the featured flag, and shows a check badge when selected.
 */
@Composable
internal fun ApprovedPlanCard(
    dto: PlanDto,
    selected: Boolean,
    compact: Boolean,
    onClick: () -> Unit
) {
    // Set by the `onFocused` callback and cleared only when this card loses focus, so the
    // enlarged scale lasts until focus moves away.
    var pressed by remember { mutableStateOf(false) }
    // Scales to 1.015 over 160ms while focused or selected, and back to 1 otherwise.
    val focusScale by animateFloatAsState(
        targetValue = when {
            pressed || selected -> 1.015f
            else -> 1f
        },
        animationSpec = tween(160),
        label = "plan-selection-scale"
    )
    // Selection wins over `featured`, so a selected featured plan uses the selected fill.
    val surfaceColor by animateColorAsState(
        targetValue = when {
            selected -> Color(0xFF38101A)
            dto.featured -> Color(0xFF30202A)
            else -> Color(0xFF1B2430)
        },
        animationSpec = tween(160),
        label = "plan-selection-fill"
    )
    val shape = RoundedCornerShape(12.dp)
    // The scale is applied in graphicsLayer, so it changes only the drawing and not the measured
    // size; neighbouring cards don't shift when one grows.
    val clip = Modifier
        .fillMaxWidth()
        .graphicsLayer {
            scaleX = focusScale
            scaleY = focusScale
        }
        .shadow(
            elevation = if (selected) 10.dp else 0.dp,
            shape = shape,
            ambientColor = UltraColors.Red,
            spotColor = UltraColors.Red
        )

    // The content lambda receives the current focus flag, which is used below to undo what
    // onFocused set.
    TvFocusableBox(
        onClick = onClick,
        modifier = clip,
        cornerRadius = 12.dp,
        borderColor = if (selected) UltraColors.Red else Color(0xFF344152),
        focusedBorderColor = if (selected) UltraColors.Red else Color.White,
        background = surfaceColor,
        padding = PaddingValues(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 10.dp else 14.dp),
        onFocused = { pressed = true },
    ) { focused ->
        LaunchedEffect(focused) {
            // The effect restarts on every change of `focused`, and it clears the enlarged state
            // only when focus has left this card.
            if (!focused) pressed = false
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            UltraText("▦", size = if (compact) 22 else 26, color = Color(0xFFD6DCE6))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    UltraText(dto.name, bold = true, size = if (compact) 16 else 20)
                    // The badge pill is drawn only for a non-blank badge, and it darkens to the
                    // red shade when the card is selected.
                    if (dto.badge.isNotBlank()) {
                        Box(
                            Modifier
                                .background(if (selected) Color(0xFFAE102B) else Color(0xFF364253), RoundedCornerShape(20.dp))
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            UltraText(dto.badge, bold = true, size = if (compact) 8 else 10)
                        }
                    }
                }
                // The fallback text prefers durationDisplay, then the raw day count. For example,
                // a blank description and durationDisplay with durationDays 30 give "Acesso
                // completo por 30 dias."
                UltraText(
                    text = dto.description.ifBlank {
                        "Acesso completo por ${dto.durationDisplay.ifBlank { "${dto.durationDays} dias" }}."
                    },
                    color = Color(0xFFD0D7E2),
                    size = if (compact) 9 else 12
                )
            }
            Column(Modifier.width(if (compact) 95.dp else 120.dp), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // A server-formatted priceDisplay takes precedence, and the numeric price is
                // formatted locally only when it is blank.
                UltraText(dto.priceDisplay.ifBlank { pixCurrency(dto.price) }, size = if (compact) 17 else 22, bold = true)
                // Lifetime plans show "Vitalício" instead of any duration. The "por dispositivo"
                // suffix matches the summary multiplying the price by the device count.
                UltraText(
                    if (dto.isLifetime) "Vitalício • por dispositivo" else "${dto.durationDisplay.ifBlank { "${dto.durationDays} dias" }} • por dispositivo",
                    color = Color(0xFFD0D7E2),
                    size = if (compact) 8 else 10
                )
            }
            // The round check badge only appears for the selected plan, next to the red border and
            // shadow.
            if (selected) {
                Box(
                    Modifier
                        .size(if (compact) 26.dp else 34.dp)
                        .background(UltraColors.Red, RoundedCornerShape(99.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    UltraText("✓", bold = true, size = if (compact) 18 else 24)
                }
            }
        }
    }
}

/**
 * Shows the device checklist, the plan and total, billing warnings, the Pix button and the
 * courtesy action. It holds no state of its own and reports every interaction through the supplied
 * lambdas.
 */
@Composable
private fun DevicePaymentSummary(
    account: AccountResponse?,
    plans: PlansResponse?,
    selected: Set<Int>,
    plan: PlanDto?,
    total: Double,
    billingReady: Boolean,
    creating: Boolean,
    selectionError: String,
    courtesyLoading: Boolean,
    courtesyMessage: String,
    onClaimCourtesy: () -> Unit,
    modifier: Modifier = Modifier,
    fillAvailableHeight: Boolean = false,
    onToggleAll: () -> Unit,
    onToggle: (Int) -> Unit,
    onCreate: () -> Unit
) {
    // The filter has to match DevicePlansPanel's. The "all" checkbox and the toggle-all logic
    // there compare `selected.size` with this same list's size.
    val allSlots = account?.devices?.slots.orEmpty()
    val devices = allSlots.filterNot { it.isLifetime }
    Column(
        modifier = modifier
            .then(if (fillAvailableHeight) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .background(Color(0xFF111B26), RoundedCornerShape(14.dp))
            .border(1.dp, Color(0xFF344152), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        UltraText("Dispositivos para renovar", bold = true, size = 16)
        if (devices.isEmpty()) UltraText("Nenhum dispositivo disponível.", size = 12)
        if (fillAvailableHeight) {
            // The 144dp cap gives this lazy list a bounded height inside the scrolling column, so
            // only part of a long device list is visible at once.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 144.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // With no devices, the "all" box stays unchecked, even though the empty
                // selection's size equals the device count of 0.
                item { DeviceCheckRow("Todos os dispositivos", devices.isNotEmpty() && selected.size == devices.size, onToggleAll) }
                items(devices, key = { it.id }) { slot ->
                    val index = devices.indexOf(slot)
                    DeviceCheckRow(
                        "Dispositivo ${(65 + index).toChar()} • ${slot.name} • vence ${deviceExpiry(slot.expiresAt)}",
                        slot.id in selected
                    ) { onToggle(slot.id) }
                }
            }
        } else {
            DeviceCheckRow("Todos os dispositivos", devices.isNotEmpty() && selected.size == devices.size, onToggleAll)
            // The same rows as the lazy branch, drawn eagerly. The letters come straight from
            // forEachIndexed.
            devices.forEachIndexed { index, slot ->
                DeviceCheckRow(
                    "Dispositivo ${(65 + index).toChar()} • ${slot.name} • vence ${deviceExpiry(slot.expiresAt)}",
                    slot.id in selected
                ) { onToggle(slot.id) }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF344152)))
        UltraText(plan?.name ?: "Selecione um plano", bold = true, size = 16)
        // This line shows the unrounded unit price, while the total below comes from the
        // cent-rounded price computed in DevicePlansPanel.
        if (plan != null) UltraText("${selected.size} dispositivos × ${pixCurrency(plan.price)}", color = Color(0xFFCBD3DF), size = 12)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            UltraText("Total", bold = true, size = 18)
            UltraText(pixCurrency(total), bold = true, size = 22)
        }
        if (selectionError.isNotBlank()) UltraText(selectionError, color = Color(0xFFFF9CAA), size = 11)
        // A null plans value (or a null billingMessage) shows the loading text, and a blank server
        // message falls back to the Pix-unavailable text.
        if (!billingReady) UltraText(plans?.billingMessage?.ifBlank { "Pix indisponível no momento." } ?: "Carregando planos...", color = Color(0xFFFFD39A), size = 11)
        // The grey background only signals that something is missing. Clicks still reach onCreate,
        // whose guard decides whether anything happens.
        TvFocusableBox(
            onClick = onCreate,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            cornerRadius = 10.dp,
            focusedBorderColor = Color.White,
            background = if (!billingReady || plan == null || selected.isEmpty()) Color(0xFF3B424C) else UltraColors.Red
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The label reflects `creating`, which is the panel's `busy` flag.
                UltraText(if (creating) "GERANDO PIX..." else "GERAR PIX", bold = true, size = 13)
            }
        }
        // The account's courtesy data and the loading and message state are passed through
        // unchanged, and the claim goes straight to the panel's onCourtesy.
        CourtesyAction(
            account?.courtesy,
            courtesyLoading,
            courtesyMessage,
            onClaimCourtesy
        )
        UltraText("Apenas os aparelhos selecionados serão renovados.", color = Color(0xFFCBD3DF), size = 10)
    }
}

/**
 * Rearranges a string starting with "yyyy-MM-dd" into "dd/MM/yyyy" purely by character positions,
 * without parsing, so anything after the tenth character, such as a time part, is ignored.
 */
internal fun deviceExpiry(value: String): String {
    // Any value shorter than 10 characters, including an empty string, shows "sem data" instead of
    // throwing on substring.
    if (value.length < 10) {
        return "sem data"
    }
    return value.substring(8, 10) + "/" + value.substring(5, 7) + "/" + value.substring(0, 4)
}

/**
 * Draws a custom checkbox row on a transparent focusable box. Only the white focused border shows
 * which row has TV focus.
 */
@Composable
internal fun DeviceCheckRow(label: String, checked: Boolean, onClick: () -> Unit) {
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 8.dp,
        borderColor = Color.Transparent,
        focusedBorderColor = Color.White,
        background = Color.Transparent,
        padding = PaddingValues(horizontal = 4.dp, vertical = 7.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier
                    .size(20.dp)
                    .background(if (checked) UltraColors.Red else Color.Transparent, RoundedCornerShape(3.dp))
                    .border(1.dp, if (checked) UltraColors.Red else Color(0xFF8997AA), RoundedCornerShape(3.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The tick is drawn only when checked. Unchecked rows show an empty grey-bordered
                // square.
                if (checked) {
                    UltraText("✓", bold = true, size = 15)
                }
            }
            UltraText(label, color = Color(0xFFE0E5EC), size = 12)
        }
    }
}
