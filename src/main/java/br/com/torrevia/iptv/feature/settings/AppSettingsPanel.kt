/*
 * A settings screen whose visible page is chosen by a single string state: "home" shows a grid of
 * tiles, and each tile switches to a subpage. A second composable runs a modal keypad flow for
 * changing the adult PIN. The page state, the status message and one FocusRequester are shared by
 * the back handler, the "Voltar" button and the tiles, and every page change resets the message.
 * After each page change, focus moves to whichever control on the new page holds the requester,
 * one frame later.
 */
package br.com.torrevia.iptv.feature.settings

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.player.PlaybackTestPanel
import br.com.torrevia.iptv.data.account.AccountRepository
import br.com.torrevia.iptv.ui.components.UltraText

@Composable
fun AppSettingsPanel(
    account: AccountResponse?,
    repository: AccountRepository,
    onProfileSaved: () -> Unit,
    manager: AdultAccessManager,
    locationConsent: Boolean,
    onLocationChange: () -> Unit,
    onParentalLock: () -> Unit,
) {
    // Holds "home", "profile", "privacy", "playback", "parental" or "about"; any value not matched
    // in the when below shows the home grid.
    var page by remember { mutableStateOf("home") }
    val context = LocalContext.current
    var showCredits by remember { mutableStateOf(false) }
    // The asset is read once, synchronously during the first composition, and the text is kept
    // across recompositions.
    val creditsText = remember { context.assets.open("f1-creditos.txt").bufferedReader().use { it.readText() } }
    var showPinChange by remember { mutableStateOf(false) }
    // Status text shown only on the parental card; each navigation clears it so a message does not
    // reappear on a later visit.
    var pinStatus by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Back is intercepted only away from home; on the home page it passes through to whatever
    // handles back outside this panel.
    BackHandler(enabled = page != "home") {
        page = "home"
        pinStatus = ""
    }
    // Waiting one frame lets the new page compose and attach its requester before focus is
    // requested; requesting focus on a FocusRequester that no node holds throws.
    LaunchedEffect(page) {
        if (page != "home") {
            withFrameNanos { }
            focusRequester.requestFocus()
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The profile page gets no "Voltar" button because ProfilePanel receives the requester and
        // its own return-home callback, so it supplies the focus target itself.
        if (page != "home" && page != "profile") {
            SettingsButton("Voltar", modifier = Modifier.width(100.dp), requester = focusRequester) {
                page = "home"
                pinStatus = ""
            }
        }
        // For example, choosing the "Privacidade" tile sets page to "privacy", and the card shows
        // "Permitida" or "Desativada" from locationConsent.
        when (page) {
            "profile" -> Box(Modifier.weight(1f)) { ProfilePanel(account, repository, onProfileSaved, { page = "home"; pinStatus = "" }, focusRequester) }
            "privacy" -> SettingsCard("Privacidade", "privacy", Modifier.fillMaxWidth()) { SettingsButton("Localização aproximada · ${if (locationConsent) "Permitida" else "Desativada"}", locationConsent, Modifier.fillMaxWidth(), onClick = onLocationChange) }
            "playback" -> Box(Modifier.weight(1f)) { PlaybackTestPanel() }
            "parental" -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SettingsCard("Controle parental", "lock", Modifier.fillMaxWidth()) {
                    SettingsButton("Alterar PIN adulto", modifier = Modifier.fillMaxWidth()) {
                        pinStatus = ""
                        showPinChange = true
                    }
                    SettingsButton("Bloquear agora", modifier = Modifier.fillMaxWidth()) {
                        // The lock is applied on the manager first, and then the caller is told so
                        // it can react to the locked state.
                        manager.lock()
                        onParentalLock()
                        pinStatus = "Conteúdo adulto bloqueado."
                    }
                    if (pinStatus.isNotBlank()) UltraText(pinStatus, size = 13)
                }
            }
            "about" -> SettingsCard("Sobre o app", "info", Modifier.fillMaxWidth()) {
                UltraText("TorreVia TV", size = 22, bold = true)
                UltraText("Versão 1.4.21", size = 14)
                UltraText("${Build.MANUFACTURER} ${Build.MODEL}", size = 14)
                UltraText("Elenco e imagens: TMDB • themoviedb.org", size = 12)
                UltraText("This product uses the TMDB API but is not endorsed or certified by TMDB.", size = 10)
                SettingsButton("Créditos F1") { showCredits = true }
            }
            else -> Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Four tiles, chunked in pairs, give two rows; each row and the profile tile take
                // weight 1f, which splits the height into three equal bands.
                listOf(
                    Triple("Reprodução", "play", "playback"),
                    Triple("Controle parental", "lock", "parental"),
                    Triple("Privacidade", "privacy", "privacy"),
                    Triple("Sobre o app", "info", "about")
                ).chunked(2).forEach { row ->
                    Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Each Triple destructures into a label, an icon key and the page value
                        // that a tap assigns.
                        row.forEach { (title, icon, target) ->
                            SettingsTile(title, icon, Modifier.weight(1f).fillMaxHeight()) { page = target; pinStatus = "" }
                        }
                    }
                }
                SettingsTile("Meu perfil", "user", Modifier.weight(1f).fillMaxWidth(), "Dados pessoais, assinatura e dispositivos") { page = "profile"; pinStatus = "" }
            }
        }
    }
    // The credits dialog closes on a platform dismiss or on "Fechar"; the text box scrolls once
    // its content is taller than 300dp.
    if (showCredits) Dialog({ showCredits = false }) { Column(Modifier.background(Color(0xFF111B2A)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { UltraText("Créditos F1", bold = true); Box(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) { UltraText(creditsText, size = 12) }; SettingsButton("Fechar") { showCredits = false } } }
    // On success the dialog closes before onParentalLock runs, and the message is set last so it
    // shows on the parental page.
    if (showPinChange) PinChangeDialog(manager, { showPinChange = false }) { showPinChange = false; onParentalLock(); pinStatus = "PIN alterado. Conteúdo adulto bloqueado." }
}

/**
 * Walks through the current PIN, the new PIN and its confirmation with an on-screen keypad, and
 * calls onChanged only when changePin reports success.
 */
@Composable
private fun PinChangeDialog(manager: AdultAccessManager, onDismiss: () -> Unit, onChanged: () -> Unit) {
    // The step also indexes the title list, so it has to stay within 0..2.
    var step by remember { mutableIntStateOf(0) }
    var currentPin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var entry by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Also runs on the first composition (step 0), so key "1" takes focus on open and again after
    // each step advance.
    LaunchedEffect(step) {
        withFrameNanos { }
        focusRequester.requestFocus()
    }

    // Steps: 0 = verify current PIN, 1 = enter new PIN, 2 = confirm and apply.
    fun submit() {
        // Every step demands exactly four digits; with entry "12", OK only shows the error and
        // leaves the two digits in place.
        if (entry.length != 4) {
            error = "Digite quatro números."
            return
        }
        when (step) {
            // A wrong PIN clears the entry but keeps step at 0, so the user simply tries again.
            0 -> if (manager.verifyPin(entry)) {
                currentPin = entry
                entry = ""
                error = ""
                step = 1
            } else {
                entry = ""
                error = "PIN atual incorreto."
            }
            // The new PIN is not checked here; it is stored and handed to changePin along with the
            // confirmation at the next step.
            1 -> {
                newPin = entry
                entry = ""
                error = ""
                step = 2
            }
            else -> {
                // A null result means the change succeeded; any other value is shown as the error.
                // Step stays at 2, so a retry re-enters only the confirmation against the same
                // stored new PIN.
                val result = manager.changePin(currentPin, newPin, entry)
                if (result == null) {
                    onChanged()
                } else {
                    error = result
                    entry = ""
                }
            }
        }
    }

    // Clicking outside does not dismiss, so only back or "Cancelar" closes the dialog; turning off
    // the platform width lets the Box cover the whole screen as a dim backdrop.
    Dialog(onDismiss, DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color(0xD9000000)), contentAlignment = Alignment.Center) {
            Column(
                Modifier.width(390.dp).background(Color(0xFF151A23), RoundedCornerShape(20.dp)).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                SettingIcon("lock", Modifier.size(36.dp))
                UltraText(listOf("PIN atual", "Novo PIN", "Confirme o novo PIN")[step], size = 21, bold = true)
                // Draws one filled circle per typed digit and empty ones for the rest; entry "12"
                // renders as "● ● ○ ○".
                UltraText((0 until 4).joinToString(" ") { if (it < entry.length) "\u25cf" else "\u25cb" }, size = 28)
                if (error.isNotBlank()) UltraText(error, size = 12, color = Color(0xFFFF8795))
                listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf("Apagar", "0", "OK")
                ).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { key ->
                            SettingsButton(key, modifier = Modifier.weight(1f), requester = if (key == "1") focusRequester else null) {
                                when (key) {
                                    "Apagar" -> {
                                        // dropLast on an empty entry leaves it empty, so extra
                                        // presses of "Apagar" are harmless.
                                        entry = entry.dropLast(1)
                                        error = ""
                                    }
                                    "OK" -> submit()
                                    else -> if (entry.length < 4) {
                                        entry += key
                                        error = ""
                                    }
                                }
                            }
                        }
                    }
                }
                // Cancelling calls onDismiss directly, so no change is attempted and the caller
                // receives no success callback.
                SettingsButton("Cancelar", modifier = Modifier.fillMaxWidth(), onClick = onDismiss)
            }
        }
    }
}
