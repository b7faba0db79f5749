/*
 * Shows a full-screen TV dialog that collects an email, sends it to
 * SessionRepository.requestPasswordRecovery, and then replaces the form with the confirmation text
 * it returns. Local state drives the whole flow. The email is edited through an on-screen
 * LoginKeyboardPanel opened from AppKeyboardField, and savedEmail keeps the value to restore if
 * that panel is cancelled. While loading is true, input and dismissal are ignored, and error and
 * confirmation decide which content is drawn. The card is shrunk through a substituted
 * LocalDensity so it fits beside the keyboard panel on small screens.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.ui.components.TvFocusRegion
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

@Composable
internal fun PasswordRecoveryDialog(sessionRepository: SessionRepository, onDismiss: () -> Unit) {
    var email by remember { mutableStateOf("") }
    // Snapshot of email taken when the keyboard panel opens; cancelKeyboard writes it back so a
    // cancelled edit leaves no trace.
    var savedEmail by remember { mutableStateOf("") }
    var showKeyboard by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Empty while the form is shown; the success text from the repository fills it, and from then
    // on the dialog shows that text and only the close button.
    var confirmation by remember { mutableStateOf("") }
    val emailFocusRequester = remember { FocusRequester() }
    val doneFocusRequester = remember { FocusRequester() }
    val closeFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope(); val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // Back presses and outside taps do nothing while a request is running, so the dialog stays
    // until the result has been written to state.
    Dialog(
        onDismissRequest = { if (!loading) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Re-runs whenever the panel opens or closes or a confirmation arrives. The system
        // keyboard is always hidden because the on-screen panel replaces it. When the panel is
        // closed, it waits one frame so the newly composed field or close button is attached
        // before focus is requested, and runCatching absorbs the exception requestFocus throws if
        // the target still isn't attached.
        LaunchedEffect(showKeyboard, confirmation) {
            softwareKeyboardController?.hide()
            if (showKeyboard) return@LaunchedEffect
            withFrameNanos {}
            runCatching { if (confirmation.isNotEmpty()) closeFocusRequester.requestFocus() else emailFocusRequester.requestFocus() }
        }
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Color(0xB8000000))
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            val cardBaseWidth = 300.dp
            // Card gets 26% of the width left after a 24dp margin, capped at 300dp; with maxWidth
            // 960dp that is 936 × 0.26 = 243.36dp.
            val cardWidth = minOf(cardBaseWidth, (maxWidth - 24.dp).coerceAtLeast(1.dp) * 0.26f)
            val availableHeight = (maxHeight - 24.dp).coerceAtLeast(1.dp)
            val density = LocalDensity.current
            // Estimated card height in dp, with 70 more while an error line is shown; it only
            // feeds the scale below.
            val contentHeight = 320f + if (error.isNotEmpty()) 70f else 0f
            // Scales the whole card down so it fits the available space.
            val dialogScale = min(1f, min(cardWidth / cardBaseWidth, availableHeight.value / (contentHeight * max(1f, density.fontScale))))
                .coerceAtLeast(0.01f)
            // Multiplying density by dialogScale makes every dp inside render smaller, while
            // fontScale is kept. For example, 960×540dp gives min(1, 243.36/300, 516/320) ≈ 0.811,
            // so the 300dp card draws about 243dp wide.
            CompositionLocalProvider(LocalDensity provides Density(density.density * dialogScale, density.fontScale)) {
                TvFocusRegion(!showKeyboard) {
                    // The height cap is divided by dialogScale because dp inside this scope are
                    // shrunk; 516dp of real space becomes about 636 scaled dp at 0.811.
                    Column(
                        Modifier
                            .align(Alignment.Center)
                            .width(cardBaseWidth)
                            .heightIn(max = availableHeight / dialogScale)
                            .background(Color(0xF0111923), RoundedCornerShape(18.dp))
                            .border(1.dp, Color(0xFF414550), RoundedCornerShape(18.dp))
                            .padding(16.dp)
                    ) {
                        UltraText(if (confirmation.isEmpty()) "Redefinir senha" else "Confira seu e-mail", size = 18, bold = true)
                        Spacer(Modifier.height(8.dp))
                        if (confirmation.isEmpty()) {
                            UltraText("Informe seu e-mail para receber o link de redefinição de senha.", size = 12, maxLines = 3)
                            Spacer(Modifier.height(10.dp))
                            UltraText("E-mail cadastrado", size = 11)
                            Spacer(Modifier.height(4.dp))
                            // Clicking the field opens the on-screen panel instead of typing
                            // directly; any value that comes in is lowercased and clears the
                            // current error.
                            AppKeyboardField(
                                email,
                                "seuemail@dominio.com",
                                {
                                    // Ignored while a request is running, so the email can't
                                    // change under an in-flight call.
                                    if (!loading) {
                                        softwareKeyboardController?.hide()
                                        savedEmail = email
                                        showKeyboard = true
                                    }
                                },
                                { if (!loading) { email = it.lowercase(); error = "" } },
                                Modifier.fillMaxWidth(),
                                requester = emailFocusRequester,
                                focusDown = doneFocusRequester,
                            )
                            if (error.isNotEmpty()) {
                                Spacer(Modifier.height(8.dp))
                                UltraText(error, size = 12, color = Color(0xFFFF697D), maxLines = 3)
                            }
                            Spacer(Modifier.height(12.dp))
                            TvFocusableBox(
                                onClick = {
                                    if (!loading) {
                                        // A blank email only shows an error; no request is made.
                                        if (email.isBlank()) {
                                            error = "Informe seu e-mail."
                                        } else {
                                            // Set before launching, so repeated clicks are dropped
                                            // until the coroutine finishes.
                                            loading = true
                                            error = ""
                                            scope.launch {
                                                // The address is trimmed and lowercased once more,
                                                // since the field's handler only lowercases.
                                                sessionRepository.requestPasswordRecovery(email.trim().lowercase())
                                                    .onSuccess { confirmation = it }
                                                    .onFailure {
                                                        // An IllegalStateException's message is shown as is,
                                                        // or an empty string if it has none, and an empty
                                                        // error hides the error line. Any other failure
                                                        // shows the generic connection message.
                                                        error = if (it is IllegalStateException) it.message ?: "" else "Não foi possível conectar. Verifique sua conexão e tente novamente."
                                                    }
                                                // Reached after either outcome, which re-enables
                                                // input, dismissal and the button label.
                                                loading = false
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().height(40.dp),
                                cornerRadius = 10.dp,
                                focusedBorderColor = Color.White,
                                containerColor = Color(0xFFFF123D),
                                focusRequester = doneFocusRequester,
                                focusUp = emailFocusRequester,
                                focusDown = closeFocusRequester
                            ) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    UltraText(if (loading) "ENVIANDO..." else "ENVIAR LINK", size = 12, bold = true)
                                }
                            }
                        } else {
                            // Repository-supplied confirmation, allowed up to six lines.
                            UltraText(confirmation, size = 12, maxLines = 6)
                            Spacer(Modifier.height(8.dp))
                            UltraText("Depois de redefinir a senha, volte ao app e entre na sua conta.", size = 12, maxLines = 3)
                        }
                        Spacer(Modifier.height(10.dp))
                        // Always present. In the confirmation state the send button is gone, so
                        // focusUp is null there and focus can't move up from this button.
                        TvFocusableBox(
                            onClick = { if (!loading) onDismiss() },
                            modifier = Modifier.fillMaxWidth().height(36.dp),
                            cornerRadius = 10.dp,
                            focusedBorderColor = Color.White,
                            containerColor = Color(0xFF263244),
                            focusRequester = closeFocusRequester,
                            focusUp = if (confirmation.isEmpty()) doneFocusRequester else null
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                UltraText("FECHAR", size = 12, bold = true)
                            }
                        }
                    }
                }
            }
            if (showKeyboard) {
                // Restores the email typed before the keyboard was opened.
                val cancelKeyboard = { email = savedEmail; showKeyboard = false }
                // While the panel is open, back cancels the edit instead of reaching the dialog's
                // dismiss handling.
                BackHandler(onBack = cancelKeyboard)
                // Panel width is the smaller of 32% of the width and the space right of the
                // centred card minus 24dp; at 960dp that is min(307.2, 480 − 121.68 − 24 = 334.32)
                // = 307.2dp.
                val keyboardWidth = minOf(maxWidth * 0.32f, ((maxWidth / 2f) - (cardWidth / 2f) - 24.dp).coerceAtLeast(1.dp))
                // Typing lowercases and clears the error. Confirming keeps the trimmed, lowercased
                // value and closes the panel. Cancelling restores savedEmail.
                LoginKeyboardPanel(
                    email,
                    false,
                    { email = it.lowercase(); error = "" },
                    { email = email.trim().lowercase(); showKeyboard = false },
                    cancelKeyboard,
                    Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).width(keyboardWidth).heightIn(max = availableHeight)
                )
            }
        }
    }
}
