/*
 * Shows a full-screen modal PIN pad for adult content, and passes the typed digits to
 * AdultAccessManager.verifyAndUnlock when OK is pressed. The entry and error strings are local
 * state. Digit keys append up to four characters, Apagar drops the last one, and every key press
 * clears the error line first. After the first frame, focus goes to the "1" key so a remote can
 * start typing at once. Cancelar and the dialog's dismiss request both call onDismiss.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * Asks for the parental PIN before adult content opens. A right PIN unlocks adult content for the
 * manager's window and calls [onGranted]; a wrong one clears the entry.
 */
@Composable
fun AdultPinDialog(adultManager: AdultAccessManager, onDismiss: () -> Unit, onGranted: () -> Unit) {
    // Holds digits only. The digit branch stops appending at four characters, and further digit
    // presses are ignored.
    var entry by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    val firstKey = remember { FocusRequester() }
    // Keyed on Unit, so this runs once when the dialog enters composition.
    LaunchedEffect(Unit) {
        // Waiting one frame lets the "1" key attach its requester before focus is asked for.
        withFrameNanos { }
        // An exception from requestFocus is dropped, so the dialog stays usable without initial
        // focus.
        runCatching { firstKey.requestFocus() }
    }
    // Clicks outside the dialog do not close it, but the back key still calls onDismiss. Turning
    // off the platform width lets the backdrop Box fill the whole screen.
    Dialog(onDismiss, DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        // The translucent black backdrop covers the screen behind the centred column.
        Box(Modifier.fillMaxSize().background(Color(0xD9000000)), contentAlignment = Alignment.Center) {
            Column(
                Modifier.width(360.dp).background(UltraColors.Surface, RoundedCornerShape(20.dp)).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                UltraText("Conteúdo adulto", fontSize = 21, bold = true)
                UltraText("Digite o PIN para continuar.", fontSize = 13, color = UltraColors.muted)
                // One symbol per PIN position. For example, entry "12" gives "● ● ○ ○".
                UltraText((0 until 4).joinToString(" ") { if (it < entry.length) "\u25cf" else "\u25cb" }, fontSize = 28)
                if (error.isNotBlank()) UltraText(error, fontSize = 12, color = Color(0xFFFF8795))
                // Each string is one keypad row. 'C' and 'K' are the codes for Apagar and OK, and
                // every other character is a digit, so the bottom row reads Apagar, 0, OK.
                listOf("123", "456", "789", "C0K").forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { key ->
                            val label = when (key) { 'C' -> "Apagar"; 'K' -> "OK"; else -> key.toString() }
                            // weight(1f) gives the three keys of a row equal widths inside the 360
                            // dp column.
                            TvFocusableBox(
                                onClick = {
                                    error = ""
                                    when (key) {
                                        'C' -> entry = entry.dropLast(1)
                                        'K' -> if (adultManager.verifyAndUnlock(entry)) onGranted() else {
                                            // Reached whenever verifyAndUnlock returns false,
                                            // including for an entry shorter than four digits,
                                            // which is passed as it is. The whole entry is
                                            // cleared, not just the last digit.
                                            entry = ""
                                            error = "PIN incorreto."
                                        }
                                        else -> if (entry.length < 4) entry += key
                                    }
                                },
                                modifier = Modifier.weight(1f).height(48.dp),
                                focusRequester = if (key == '1') firstKey else null,
                            ) {
                                // The label is centred in the key's full 48 dp cell.
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { UltraText(label, fontSize = 16, bold = true) }
                            }
                        }
                    }
                }
                // Cancelar calls onDismiss directly, without any PIN check.
                TvFocusableBox(onClick = onDismiss, modifier = Modifier.fillMaxWidth().height(44.dp)) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { UltraText("Cancelar", fontSize = 15) }
                }
            }
        }
    }
}
