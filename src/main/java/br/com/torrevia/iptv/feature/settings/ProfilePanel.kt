/*
 * Shows the signed-in customer's profile and subscription in a settings panel, and lets them edit
 * name, e-mail, phone and CPF after entering their current password. Remembered MutableState
 * holders carry the loading, saving, editing and failure flags, the loaded ClientProfileDto, a
 * notice line and the five form fields. The same holders are passed to loadProfile on first
 * composition and to saveProfile on each Salvar click. fillFields copies a loaded profile into the
 * form. cleanMessage keeps only the text after the last "Exception: " in an error message, and
 * falls back to a fixed sentence when that text is null or blank.
 */
package br.com.torrevia.iptv.feature.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.ClientProfileDto
import br.com.torrevia.iptv.data.account.AccountRepository
import br.com.torrevia.iptv.ui.components.TvTextField
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.launch

/** The customer's registration data, shown read-only until "Editar" opens the fields. */
@Composable
internal fun ProfilePanel(
    account: AccountResponse?,
    repository: AccountRepository,
    onProfileSaved: () -> Unit,
    onBack: () -> Unit,
    focusRequester: FocusRequester,
) {
    // This scope belongs to the panel, so a save launched from it is cancelled when the panel
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The holders are remembered without keys. They survive recomposition, but they go back to
    // these defaults whenever the panel enters composition again.
    val loading = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Stays null until a load sets it. While it is null, neither the Editar button nor any profile
    // row is drawn.
    val profile = remember { mutableStateOf<ClientProfileDto?>(null) }
    // Shown only when non-blank. The failed flag decides its colour.
    val notice = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val document = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // While the panel is composed, the system back key goes to onBack, the same callback as the
    // Voltar button.
    BackHandler(onBack = onBack)
    // Keyed on Unit, so the load runs once per entry into composition and not on recomposition. A
    // different repository argument does not start it again.
    LaunchedEffect(Unit) {
        loadProfile(repository, loading, profile, name, email, phone, document, password, notice, failed)
    }
    // verticalScroll keeps the card and its buttons reachable once the five edit fields make the
    // column taller than the screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only Voltar takes the caller's focusRequester, so the caller can place focus on it
            // when the panel opens.
            SettingsButton("Voltar", modifier = Modifier.width(100.dp), requester = focusRequester, onClick = onBack)
            // Editar is hidden during editing and until a profile has loaded, so edit mode only
            // ever starts over loaded data.
            if (!editing.value && profile.value != null) {
                SettingsButton("Editar", modifier = Modifier.width(100.dp)) { editing.value = true }
            }
        }
        SettingsCard("Meu perfil", "user", Modifier.fillMaxWidth()) {
            // The loading text does not hide the profile rows, so both can appear together.
            if (loading.value) UltraText("Carregando perfil...", fontSize = 13, color = UltraColors.muted)
            profile.value?.let { loaded ->
                if (loaded.username.isNotBlank()) UltraText("Usuário: ${loaded.username}", fontSize = 13)
                // The username appears above both modes and is never offered as an editable field.
                if (editing.value) {
                    TvTextField(name.value, { name.value = it }, "Nome", Modifier.fillMaxWidth())
                    TvTextField(email.value, { email.value = it }, "E-mail", Modifier.fillMaxWidth())
                    TvTextField(phone.value, { phone.value = it }, "Telefone", Modifier.fillMaxWidth())
                    TvTextField(document.value, { document.value = it }, "CPF", Modifier.fillMaxWidth())
                    // password = true masks the input. This value goes to saveProfile together
                    // with the other fields.
                    TvTextField(password.value, { password.value = it }, "Senha atual", Modifier.fillMaxWidth(), password = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SettingsButton(if (saving.value) "Salvando..." else "Salvar", true, Modifier.width(140.dp)) {
                            // While saving.value is true, a click starts no new coroutine.
                            if (!saving.value) scope.launch {
                                saveProfile(repository, saving, notice, name, email, phone, document, password, onProfileSaved, profile, editing, failed)
                            }
                        }
                        // Cancelar leaves edit mode and refills the fields from loaded, the
                        // profile read at this composition. Typed edits are discarded and the
                        // password is emptied.
                        SettingsButton("Cancelar", modifier = Modifier.width(140.dp)) {
                            editing.value = false
                            fillFields(name, email, phone, document, password, loaded)
                        }
                    }
                } else {
                    // The read-only rows print the stored values as they are, with no placeholder
                    // for a blank field.
                    UltraText("Nome: ${loaded.customerName}", fontSize = 13)
                    UltraText("E-mail: ${loaded.email}", fontSize = 13)
                    UltraText("Telefone: ${loaded.phone}", fontSize = 13)
                    UltraText("CPF: ${loaded.document}", fontSize = 13)
                }
            }
            if (notice.value.isNotBlank()) {
                // The same line carries success and failure notices. failed picks the red tone,
                // otherwise UltraColors.Green is used.
                UltraText(notice.value, fontSize = 12, color = if (failed.value) Color(0xFFFF8795) else UltraColors.Green)
            }
        }
        // The subscription card is drawn only when an account was passed in.
        account?.let { info ->
            SettingsCard("Assinatura", "info", Modifier.fillMaxWidth()) {
                // The plan line is skipped when the subscription, its planName, or a blank
                // planName leaves nothing to show.
                info.subscription?.planName?.takeIf { it.isNotBlank() }?.let { UltraText("Plano: $it", fontSize = 13) }
                // A non-blank expiresAtDisplay wins. If it is blank, expiresAt is used. If both
                // are blank, the line reads "Validade: —".
                UltraText("Validade: ${info.expiresAtDisplay.ifBlank { info.expiresAt.ifBlank { "—" } }}", fontSize = 13)
                // For example, used = 2 and max = 3 gives "Dispositivos: 2 de 3".
                UltraText("Dispositivos: ${info.devices.used} de ${info.devices.max}", fontSize = 13)
            }
        }
    }
}

/** Puts the stored profile into the form; the password is never kept. */
internal fun fillFields(
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    document: MutableState<String>,
    password: MutableState<String>,
    profile: ClientProfileDto,
) {
    // Each stored field overwrites whatever is in the matching form state.
    name.value = profile.customerName
    email.value = profile.email
    phone.value = profile.phone
    document.value = profile.document
    // Clearing the password here means each new edit session asks for it again.
    password.value = ""
}

/** The message to show for a failure, without exception class names. */
internal fun Throwable.cleanMessage(): String =
    message?.substringAfterLast("Exception: ")?.takeIf { it.isNotBlank() } ?: "Não foi possível carregar os dados."
