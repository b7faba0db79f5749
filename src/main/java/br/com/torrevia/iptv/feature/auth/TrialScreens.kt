/*
 * Draws the free-trial screens for a TV app: a dimmed background, a focusable button, canvas-drawn
 * icons and a signup card shown for an active or an expired trial. The card sits in a full-screen
 * dialog, and from it the user can ask for a signup QR code, switch to manual login or, while the
 * trial is still running, go back. The state values qrUrl, busy and error are shared by the
 * button, the polling loop and the loadQr callbacks. A non-blank qrUrl starts session polling and
 * causes a QR bitmap to be built off the main thread. The card is shrunk to fit the screen by
 * overriding LocalDensity.
 */
package br.com.torrevia.iptv.feature.auth

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.core.provisioning.parseTrialTime
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Puts the background image, cropped to fill, under a translucent black layer, and the caller's
 * content goes inside that layer.
 */
@Composable
internal fun TrialBackground(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.login_background_v1104943), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(Color(0x88000000)), content = content)
    }
}

/**
 * The enabled flag only stops the callback from running, and primary changes the focused colours
 * and the text size.
 */
@Composable
internal fun TrialButton(
    text: String,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    enabled: Boolean = true,
    primary: Boolean = false,
    icon: String? = null,
    onClick: () -> Unit
) {
    // The box still gets an onClick when disabled, so a disabled button can still take focus but
    // pressing it does nothing.
    TvFocusableBox(onClick = { if (enabled) onClick() }, modifier = modifier.height(44.dp), cornerRadius = 10.dp, containerColor = Color.White, focusedContainerColor = if (primary) Color(0xFFFF294C) else Color(0xFF69717B), focusedBorderColor = if (primary) Color(0xFFCC0730) else Color(0xFF111820), focusRequester = requester) {
        Row(Modifier.fillMaxSize().padding(horizontal = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The icon is always tinted the same light gray, whether or not the button is primary.
            if (icon != null) { TrialIcon(icon, Modifier.size(20.dp), Color(0xFFD1D6DD)); Spacer(Modifier.width(8.dp)) }
            UltraText(text, size = if (primary) 14 else 11, bold = true, maxLines = 2)
        }
    }
}

/**
 * Draws a small line icon: "user" and "back" have their own shapes, and any other kind draws a
 * framed outline with two top tabs and a bar. "play" adds a filled triangle to that outline, and
 * any other kind adds four dots.
 */
@Composable
fun TrialIcon(kind: String, modifier: Modifier, color: Color = Color(0xFFFF2147)) {
    Canvas(modifier) {
        // Every coordinate is a fraction of the canvas size, so the icon scales with its modifier,
        // but the 1.6dp stroke stays the same width at every size.
        val w = size.width; val h = size.height; val stroke = Stroke(1.6.dp.toPx())
        when (kind) {
            "user" -> { drawCircle(color, w * .16f, Offset(w * .5f, h * .27f), style = stroke); drawRoundRect(color, Offset(w * .18f, h * .55f), Size(w * .64f, h * .33f), CornerRadius(w * .18f, w * .18f), style = stroke) }
            "back" -> {
                // The three lines share the point at 20% of the width, so they form an arrow
                // pointing left.
                drawLine(color, Offset(w * .2f, h * .5f), Offset(w * .85f, h * .5f), stroke.width)
                drawLine(color, Offset(w * .2f, h * .5f), Offset(w * .47f, h * .22f), stroke.width)
                drawLine(color, Offset(w * .2f, h * .5f), Offset(w * .47f, h * .78f), stroke.width)
            }
            else -> {
                drawRoundRect(color, Offset(w * .18f, h * .22f), Size(w * .64f, h * .65f), CornerRadius(w * .06f, w * .06f), style = stroke)
                drawLine(color, Offset(w * .33f, h * .1f), Offset(w * .33f, h * .33f), stroke.width); drawLine(color, Offset(w * .67f, h * .1f), Offset(w * .67f, h * .33f), stroke.width); drawLine(color, Offset(w * .18f, h * .4f), Offset(w * .82f, h * .4f), stroke.width)
                // With the dots, a 19dp icon gets dots of about 0.76dp radius in a 2x2 grid at x
                // 35%/62% and y 55%/72%.
                if (kind == "play") drawPath(Path().apply { moveTo(w * .42f, h * .49f); lineTo(w * .65f, h * .64f); lineTo(w * .42f, h * .78f); close() }, color) else listOf(.35f, .62f).forEach { x -> listOf(.55f, .72f).forEach { y -> drawCircle(color, w * .04f, Offset(w * x, h * y)) } }
            }
        }
    }
}

/**
 * Only forwards to LoginScreen with the optional message, and no trial card is shown.
 */
@Composable
fun WelcomeScreen(repository: SessionRepository, initialMessage: String = "") = LoginScreen(repository, initialMessage)

/**
 * When expired is true, there is no way back to the app from this screen. The user can only log in
 * or sign up.
 */
@Composable
fun TrialSignupScreen(repository: SessionRepository, state: ClientState, expired: Boolean, onBack: () -> Unit = {}) {
    // While true, the dialog shows LoginScreen in place of the card, and its onBack clears the
    // flag again.
    var manualLogin by remember { mutableStateOf(false) }
    // A blank qrUrl means no QR has been loaded yet. The polling loop is keyed only on whether the
    // URL is present, so a new URL from the button does not restart it or reset its 15-minute
    // counter.
    var qrUrl by remember { mutableStateOf("") }; var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope(); val requester = remember { FocusRequester() }
    // Polls the session every 5 s while a QR is shown and renews the QR after 15 minutes.
    LaunchedEffect(qrUrl.isNotBlank()) { if (qrUrl.isBlank()) return@LaunchedEffect; var elapsed = 0; while (true) { delay(5_000); repository.refresh(true); elapsed += 5; if (elapsed >= 900) { loadQr(repository, { busy = it }, { qrUrl = it }, { error = it }); elapsed = 0 } } }
    // Recomputes only when qrUrl changes. A blank URL leaves the value as it was, null at first,
    // and the Default dispatcher keeps bitmap building off the main thread.
    val qrBitmap = produceState<Bitmap?>(null, qrUrl) { if (qrUrl.isNotBlank()) value = withContext(Dispatchers.Default) { buildQrBitmap(mutableStateOf(qrUrl)) } }
    TrialBackground {
        // Dismissing from manual login goes back to the card. Otherwise onBack runs only for an
        // active trial, and for an expired one the request is ignored. Back press dismisses only
        // in those same cases, and a click outside never dismisses.
        Dialog({ if (manualLogin) manualLogin = false else if (!expired) onBack() }, DialogProperties(manualLogin || !expired, false, false)) {
            if (manualLogin) LoginScreen(repository, manualLogin = true, onBack = { manualLogin = false }) else {
                // Keyed on Unit, so focus moves to the primary button each time the card enters
                // composition, including after leaving manual login. runCatching stops a throwing
                // requestFocus from ending the effect.
                LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
                BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(12.dp), contentAlignment = Alignment.Center) {
                // The scale is the smallest of 1, 44% of the width over the 440dp card, and 85% of
                // the height over a fixed height estimate. That estimate is 370dp, or 530dp with a
                // QR, plus 55dp for an error, multiplied by a fontScale of at least 1. Example: a
                // 960x540dp screen with no QR gives min(1, 0.96, 1.24) = 0.96, and with a QR the
                // height term becomes 459/530 ≈ 0.87. The floor of 0.01 keeps the scale above
                // zero.
                val density = LocalDensity.current
                // Shrinks the card so it fits the available space, taking the QR block and error line into account.
                val scale = minOf(1f, minOf(maxWidth * .44f / 440.dp, maxHeight.value * .85f / (((if (qrUrl.isBlank()) 370f else 530f) + if (error.isBlank()) 0f else 55f) * maxOf(1f, density.fontScale)))).coerceAtLeast(.01f)
                // Multiplying density by the scale shrinks every dp inside the card. fontScale is
                // kept, so sp text shrinks by the same factor.
                CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) {
            // The 440dp width must stay equal to the 440dp used in the scale formula, or the card
            // will overflow or be over-shrunk.
            Column(Modifier.width(440.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xFF10171E)).border(1.dp, Color(0xFF343F48), RoundedCornerShape(18.dp)), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.fillMaxWidth().height(2.dp).background(Color(0xFFEC163F)))
                Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(48.dp).border(2.dp, Color(0xFFFF2147), RoundedCornerShape(50)), contentAlignment = Alignment.Center) { TrialIcon("play", Modifier.size(30.dp)) }; Spacer(Modifier.width(12.dp)); Box(Modifier.background(Color(0xFF560B20), RoundedCornerShape(10.dp)).border(1.dp, Color(0xFFEE2249), RoundedCornerShape(10.dp)).padding(12.dp, 6.dp)) { UltraText(if (expired) "TESTE ENCERRADO" else "TESTE ATIVO", size = 12, bold = true) } }
                    Spacer(Modifier.height(10.dp)); UltraText(if (expired) "Seu teste grátis terminou" else "Seu teste grátis está ativo", size = 20, bold = true, maxLines = 2)
                    Spacer(Modifier.height(6.dp)); UltraText(if (expired) "Escolha um plano para continuar assistindo." else "Aproveite ${state.trialDurationLabel} de filmes, séries, futebol e TV.", size = 12, color = Color(0xFFB7C0CB), maxLines = 2); Spacer(Modifier.height(14.dp))
                    // expiresText returns an empty string when the time can't be parsed, and the
                    // right side of the row is then left empty.
                    val validUntil = expiresText(state); Row(Modifier.fillMaxWidth().height(42.dp).border(1.dp, Color(0xFF343F48), RoundedCornerShape(10.dp)).padding(12.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) { TrialIcon("calendar", Modifier.size(19.dp), Color(0xFFB7C0CB)); Spacer(Modifier.width(10.dp)); UltraText(if (expired) "Encerrado em" else "Válido até", color = Color(0xFFB7C0CB), size = 12); Spacer(Modifier.weight(1f)); UltraText(validUntil, bold = true, size = 13) }
                    // The white 166dp box shows before the bitmap is ready and stays empty until
                    // produceState supplies it.
                    if (qrUrl.isNotBlank()) { Spacer(Modifier.height(12.dp)); Box(Modifier.size(166.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(8.dp)) { qrBitmap.value?.let { Image(it.asImageBitmap(), "QR Code para criar conta", Modifier.fillMaxSize()) } }; Spacer(Modifier.height(10.dp)); UltraText("Escaneie para criar sua conta e vincular este aparelho.", color = Color(0xFFB7C0CB), size = 12, maxLines = 2); UltraText("Depois, escolha seu plano e gere o Pix no app.", color = Color(0xFFB7C0CB), size = 11, maxLines = 2) }
                    // The label gives priority to busy, then to whether a QR exists. Clicks are
                    // ignored while busy, and loadQr runs in the screen's coroutine scope.
                    Spacer(Modifier.height(10.dp)); TrialButton(if (busy) "ABRINDO CADASTRO..." else if (qrUrl.isBlank()) "CONTRATAR AGORA" else "GERAR NOVO QR CODE", Modifier.fillMaxWidth(), requester, !busy, primary = true) { scope.launch { loadQr(repository, { busy = it }, { qrUrl = it }, { error = it }) } }; Spacer(Modifier.height(10.dp))
                    // The back button is only added for an active trial. With weight(1f) the login
                    // button then takes the whole row.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { TrialButton("ENTRAR COM\nUMA CONTA", Modifier.weight(1f), enabled = !busy, icon = "user") { manualLogin = true }; if (!expired) TrialButton("VOLTAR AO APP", Modifier.weight(1f), enabled = !busy, icon = "back", onClick = onBack) }; Spacer(Modifier.height(12.dp)); UltraText(if (expired) "Entre com sua conta ou contrate para continuar." else "Você pode contratar quando quiser.", color = Color(0xFF929EA9), size = 11, maxLines = 2)
                    // This error line is the part the extra 55dp in the scale estimate allows for.
                    if (error.isNotBlank()) { Spacer(Modifier.height(8.dp)); UltraText(error, color = Color(0xFFFFA4B4), size = 11, maxLines = 3) }
                }
            }
                }
                }
            }
        }
    }
}

/**
 * Used both by the button and by the 15-minute renewal in the polling loop. On success it sets the
 * URL and clears the error. On failure it shows the exception message, or a fixed fallback, and
 * keeps the old URL. busy is set back to false in both cases.
 */
internal suspend fun loadQr(repository: SessionRepository, setBusy: (Boolean) -> Unit, setUrl: (String) -> Unit, setError: (String) -> Unit) {
    setBusy(true); repository.trialSignupUrl().onSuccess { setUrl(it); setError("") }.onFailure { setError(it.message ?: "Não foi possível abrir o cadastro.") }; setBusy(false)
}

/**
 * Formats the trial expiry as day/month/year, a bullet and 24-hour time in the pt-BR locale. A
 * null from parseTrialTime fails requireNotNull, and that failure or any other exception yields an
 * empty string.
 */
private fun expiresText(client: ClientState): String = runCatching { requireNotNull(parseTrialTime(client.trialExpiresAt)).let { SimpleDateFormat("dd/MM/yyyy '•' HH:mm", Locale("pt", "BR")).format(it) } }.getOrDefault("")
