/*
 * Renders a courtesy-renewal block from a status object, a busy flag and a caller-supplied
 * message. The button appears only when the status reports it available, and tapping it calls
 * onRequest unless busy is set. The caller owns busy and message, so this function keeps no state
 * of its own.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.network.CourtesyStatusDto
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText

/**
 * When the status is eligible but not available, the early return is skipped and only the text
 * line is shown, without the button.
 */
@Composable
fun CourtesyAction(
    status: CourtesyStatusDto?,
    busy: Boolean,
    message: String,
    onRequest: () -> Unit
) {
    // Nothing to show when the device is not eligible and there is no message.
    if ((status == null || !status.eligible) && message.isBlank()) return

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (status?.available == true) {
            // Taps while busy are ignored, so repeated presses during a pending request do not
            // call onRequest again; the label switches to a progress text at the same time.
            TvFocusableBox(
                onClick = { if (!busy) onRequest() },
                modifier = Modifier.fillMaxWidth().height(42.dp),
                cornerRadius = 10.dp,
                borderColor = Color(0xFF3E8B74),
                containerColor = Color(0xFF173A34)
            ) { _ ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    UltraText(
                        text = if (busy) "LIBERANDO..." else "RENOVAR EM CONFIANÇA • 3 DIAS",
                        fontSize = 11,
                        bold = true
                    )
                }
            }
        }
        // A non-blank caller message takes priority over status.message; when the message is blank
        // and status is null, the line is empty.
        UltraText(
            text = message.ifBlank { status?.message.orEmpty() },
            fontSize = 10,
            color = Color(0xFFBFE4D4)
        )
        // This note shares the available check with the button, so it shows only when the button
        // does.
        if (status?.available == true) {
            UltraText(
                text = "Somente neste aparelho, uma vez a cada 30 dias. O Pix continua pendente.",
                fontSize = 10,
                color = Color(0xFFCAD3DF)
            )
        }
    }
}
