/*
 * Shows the sign-in form and keeps its state in remembered MutableState holders. The form state,
 * the trial flags and the device-conflict state are passed whole to suspend helpers launched in
 * the composition's coroutine scope, and those helpers write the outcome back into them. A
 * non-null keyboardFor opens the keyboard dialog for one field, showRecovery opens password
 * recovery, and a non-null deviceConflict opens the choice of the device to replace.
 * loginErrorPtBr turns a sign-in failure into the message shown under the buttons.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import br.com.torrevia.iptv.core.provisioning.DeviceLimitException
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.ui.components.UltraText
import java.io.IOException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Sign-in with user and password, typed on the app keyboard or a hardware one. Outside manual
 * login it stands on the app background and also offers the free trial while the device is
 * eligible. A device-limit answer opens the choice of the linked device to replace.
 */
@Composable
fun LoginScreen(
    repository: SessionRepository,
    initialMessage: String = "",
    manualLogin: Boolean = false,
    onBack: () -> Unit = {},
) {
    // These stay MutableState objects, not delegated vars, because the launched helpers below
    // receive the holders themselves and set them when they finish.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // remember has no key, so initialMessage is read only on the first composition; a later change
    // to the parameter does not reset the message.
    val error = remember { mutableStateOf(initialMessage) }
    val loading = remember { mutableStateOf(false) }
    // While switchingDeviceId is non-blank, a device replacement is in progress, and the dialog's
    // buttons and its dismissal are blocked.
    val deviceConflict = remember { mutableStateOf<DeviceLimitException?>(null) }
    val switchingDeviceId = remember { mutableStateOf("") }
    val trialEligible = remember { mutableStateOf(false) }
    val trialLoading = remember { mutableStateOf(false) }
    val trialLabel by repository.trialDurationLabel.collectAsState()
    // Holds "user", "password" or null; null means no keyboard dialog is shown.
    var keyboardFor by remember { mutableStateOf<String?>(null) }
    var showRecovery by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val userRequester = remember { FocusRequester() }
    val passwordRequester = remember { FocusRequester() }
    val loginRequester = remember { FocusRequester() }
    // Runs once on entering composition. Eligibility is asked only outside manual login, so in
    // manual mode the trial button never shows. Focus is requested only after that call returns,
    // and runCatching stops a failing focus request from ending the effect.
    LaunchedEffect(Unit) {
        if (!manualLogin) trialEligible.value = repository.trialEligible()
        runCatching { userRequester.requestFocus() }
    }
    // A composable lambda, so the same card can be placed in a plain centred Box or inside
    // TrialBackground without duplicating it.
    val card = @Composable {
        Column(
            Modifier
                .width(440.dp)
                .background(Color(0xFF10171E), RoundedCornerShape(18.dp))
                .border(1.dp, Color(0xFF343F48), RoundedCornerShape(18.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            UltraText("Entrar na sua conta", size = 20, bold = true)
            // The fields chain focus as user, then password, then the login button. The first
            // lambda opens the keyboard for that field, and the second stores the typed value.
            AppKeyboardField(username.value, "Usuário ou e-mail", { keyboardFor = "user" }, { username.value = it }, Modifier.fillMaxWidth(), requester = userRequester, focusDown = passwordRequester)
            AppKeyboardField(password.value, "Senha", { keyboardFor = "password" }, { password.value = it }, Modifier.fillMaxWidth(), password = true, requester = passwordRequester, focusUp = userRequester, focusDown = loginRequester)
            TrialButton(if (loading.value) "ENTRANDO..." else "ENTRAR", Modifier.fillMaxWidth(), loginRequester, !loading.value, primary = true) {
                // The blank check runs before any network call, so an empty field only sets a
                // message and never reaches the repository.
                if (username.value.isBlank() || password.value.isBlank()) {
                    error.value = "Informe usuário e senha."
                } else {
                    loading.value = true
                    error.value = ""
                    // loading is set and error cleared before the launch; the helper gets the
                    // holders so it can turn loading back off and set either error or
                    // deviceConflict.
                    scope.launch { loginAndReportErrors(repository, username, password, deviceConflict, error, loading) }
                }
            }
            TrialButton("ESQUECI MINHA SENHA", Modifier.fillMaxWidth(), enabled = !loading.value) { showRecovery = true }
            // The trial button needs both conditions; its label embeds trialLabel, which
            // recomposes whenever the repository's flow emits.
            if (!manualLogin && trialEligible.value) {
                TrialButton(if (trialLoading.value) "INICIANDO TESTE..." else "TESTAR GRÁTIS POR $trialLabel", Modifier.fillMaxWidth(), enabled = !trialLoading.value, icon = "play") {
                    trialLoading.value = true
                    error.value = ""
                    // trialEligible is passed along so the helper can change eligibility once the
                    // trial attempt ends.
                    scope.launch { startTrialAndLoadEligibility(repository, error, trialLoading, trialEligible) }
                }
            }
            if (manualLogin) TrialButton("VOLTAR", Modifier.fillMaxWidth(), icon = "back", onClick = onBack)
            if (error.value.isNotBlank()) UltraText(error.value, size = 12, color = Color(0xFFFFA4B4), maxLines = 3)
        }
    }
    if (manualLogin) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { card() }
    } else {
        TrialBackground { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { card() } }
    }
    // The dialog opens with the current value of the chosen field. Done writes to that same field
    // and closes the dialog; dismiss closes it and leaves the value unchanged.
    keyboardFor?.let { field ->
        val isPassword = field == "password"
        LoginKeyboardDialog(
            initialValue = if (isPassword) password.value else username.value,
            password = isPassword,
            onDone = { value ->
                if (isPassword) password.value = value else username.value = value
                keyboardFor = null
            },
            onDismiss = { keyboardFor = null },
            title = if (isPassword) "Senha" else "Usuário ou e-mail",
            normalizeEmail = false,
        )
    }
    if (showRecovery) PasswordRecoveryDialog(repository) { showRecovery = false }
    deviceConflict.value?.let { conflict ->
        Dialog(onDismissRequest = { if (switchingDeviceId.value.isBlank()) deviceConflict.value = null }) {
            Column(
                Modifier.width(440.dp).background(Color(0xFF10171E), RoundedCornerShape(18.dp)).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                UltraText("Limite de ${conflict.maxDevices} aparelho(s) atingido", size = 18, bold = true)
                UltraText(conflict.message.orEmpty(), size = 12, color = Color(0xFFB7C0CB), maxLines = 4)
                UltraText("Escolha o aparelho que deixará de usar a conta:", size = 12)
                // Each linked device becomes a button whose label joins the non-blank parts with "
                // • ". For example, a name "TV", a blank manufacturer and a last-seen text give
                // "TV • <last seen>".
                conflict.devices.forEach { device ->
                    val label = listOf(device.name, device.manufacturer, device.lastSeenDisplay).filter { it.isNotBlank() }.joinToString(" • ")
                    // Only the pressed device shows "TROCANDO...", and every device button is
                    // disabled until switchingDeviceId is cleared again.
                    TrialButton(if (switchingDeviceId.value == device.deviceId) "TROCANDO..." else label, Modifier.fillMaxWidth(), enabled = switchingDeviceId.value.isBlank()) {
                        switchingDeviceId.value = device.deviceId
                        scope.launch { resolveDeviceConflictAndReset(repository, conflict, device.deviceId, error, switchingDeviceId, deviceConflict) }
                    }
                }
                Spacer(Modifier.height(4.dp))
                TrialButton("CANCELAR", Modifier.fillMaxWidth(), enabled = switchingDeviceId.value.isBlank()) { deviceConflict.value = null }
            }
        }
    }
}

/** The sign-in failure in words for the client: wrong credentials, no connection, or the server's own message. */
internal fun loginErrorPtBr(error: Throwable): String = when {
    // 401 and 403 are both reported as wrong credentials.
    error is HttpException && (error.code() == 401 || error.code() == 403) -> "Usuário ou senha incorretos."
    // Any other HTTP status shows its code; for example, a 500 answer gives "O servidor não
    // respondeu (HTTP 500)".
    error is HttpException -> "O servidor não respondeu (HTTP ${error.code()}). Tente novamente."
    error is IOException -> "Não foi possível conectar. Verifique sua conexão e tente novamente."
    else -> error.message?.takeIf { it.isNotBlank() } ?: "Não foi possível entrar."
}
