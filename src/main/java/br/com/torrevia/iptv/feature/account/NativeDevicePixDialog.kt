/*
 * Shows a full-screen Pix payment dialog that cannot be dismissed, for a charge covering several
 * devices, built with Jetpack Compose. The QR image is built off the main thread by a produceState
 * keyed on the payment's image and payload strings. It first tries to decode a base64 image sent
 * with the payment and otherwise encodes the payload locally with ZXing. The caller owns all
 * payment state: the dialog only reads the approved, expired, status and courtesy inputs and
 * reports clicks through callbacks, so polling and state changes happen outside it. The single
 * action button is also the focus target, and focus is requested again whenever approval changes.
 */
package br.com.torrevia.iptv.feature.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.core.network.CourtesyStatusDto
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The caller must recompose with new approved and statusText values for the dialog to move on.
 * Once approved is true, the button switches from going back to plans to continuing, and the
 * courtesy section is hidden.
 */
@Composable
internal fun NativeDevicePixDialog(
    created: PaymentCreateResponse,
    deviceNames: List<String>,
    unitPrice: Double,
    statusText: String,
    approved: Boolean,
    expired: Boolean,
    onBackToPlans: () -> Unit,
    onContinue: () -> Unit,
    courtesy: CourtesyStatusDto? = null,
    courtesyBusy: Boolean = false,
    courtesyMessage: String = "",
    onCourtesy: () -> Unit = {},
) {
    // With no payment in the response the composable emits nothing, so no dialog is shown and no
    // callback can fire.
    val payment = created.payment ?: return
    val pixUnavailable = pixUnavailable(payment.status)
    val focusRequester = remember { FocusRequester() }
    // The work reruns only when qrCodeBase64 or pixPayload changes. Until it finishes the value is
    // null, so the white box shows its no-QR text in the meantime.
    val qrBitmap by produceState<Bitmap?>(initialValue = null, payment.qrCodeBase64, payment.pixPayload) {
        value = withContext(Dispatchers.Default) {
            // The outer runCatching turns any exception, such as a failure while encoding the QR
            // code, into a null bitmap, so the dialog shows the fallback text instead of crashing.
            runCatching {
                // Passing the whole string as the default of substringAfter strips an optional
                // data-URI prefix. For example "data:image/png;base64,AAAA" becomes "AAAA", while
                // a bare base64 string passes through unchanged. Blank input skips decoding.
                var bitmap = payment.qrCodeBase64
                    .substringAfter("base64,", payment.qrCodeBase64)
                    .takeIf { it.isNotBlank() }
                    ?.let { value ->
                        runCatching {
                            // Malformed base64 throws and the inner runCatching catches it.
                            // decodeByteArray returns null for bytes that are not an image, so
                            // both cases fall through to the locally generated QR.
                            val bytes = Base64.decode(value, Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        }.getOrNull()
                    }
                // No usable image from the server: render the Pix payload as a QR code locally
                if (bitmap == null) {
                    payment.pixPayload.takeIf { it.isNotBlank() }?.let { payload ->
                        val size = 480
                        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
                        val pixels = IntArray(size * size)
                        // Pixels are laid out row by row. x is the remainder and y the quotient of
                        // the index divided by 480, so index 481 maps to x = 1, y = 1. Set modules
                        // become opaque black and all others opaque white.
                        for (index in pixels.indices) {
                            val x = index % size
                            val y = index / size
                            pixels[index] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
                        }
                        // A stride equal to the width copies the full 480 by 480 array into the
                        // bitmap in one call.
                        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                            setPixels(pixels, 0, size, 0, 0, size, size)
                        }
                    }
                }
                bitmap
            }.getOrNull()
        }
    }

    // The dismiss callback is empty and back-press and outside clicks are disabled. The only way
    // out is through the button callbacks, and the caller must then stop showing the dialog.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        val view = LocalView.current
        // Keyed on approved, so the button is focused again after its action changes. It waits one
        // frame so the requester is attached to the button. It then polls every 50 ms until the
        // dialog's window has focus, so the request is made only once that window can take key
        // input.
        LaunchedEffect(approved) {
            withFrameNanos { }
            while (!view.hasWindowFocus()) {
                delay(50)
            }
            focusRequester.requestFocus()
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xC9000000))
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Heights under 600 dp switch to the compact layout, with smaller fonts, spacing,
            // padding and QR box. Separately, widths under 600 dp let the card take 96% of the
            // width instead of 75%, and the width is capped at 660 dp.
            val compact = maxHeight < 600.dp
            Column(
                modifier = Modifier
                    .widthIn(max = 660.dp)
                    .fillMaxWidth(if (maxWidth < 600.dp) 0.96f else 0.75f)
                    .heightIn(max = maxHeight - 12.dp)
                    .background(Color(0xFF111B26), RoundedCornerShape(16.dp))
                    .border(1.dp, Color(0xFF405066), RoundedCornerShape(16.dp))
                    // Keep focus trapped inside the dialog
                    .focusProperties { onExit = { cancelFocusChange() } }
                    .focusGroup()
                    .verticalScroll(rememberScrollState())
                    .padding(if (compact) 18.dp else 26.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 16.dp),
            ) {
                Image(
                    painter = painterResource(R.drawable.torrevia_logo),
                    contentDescription = "TorreVia",
                    modifier = Modifier
                        .width(140.dp)
                        .height(35.dp),
                )
                UltraText(
                    text = if (pixUnavailable) "Pix não disponível" else "Pague com Pix",
                    fontSize = if (compact) 22 else 28,
                    bold = true,
                )
                // This size includes the 10 dp white padding, so the QR image itself gets 140 or
                // 190 dp.
                val qrSize = if (compact) 160.dp else 210.dp
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(if (compact) 16.dp else 24.dp), verticalAlignment = Alignment.Top) {
                    Box(
                        modifier = Modifier
                            .size(qrSize)
                            .background(Color.White, RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A payment status marked unavailable takes precedence over any decoded
                        // bitmap.
                        if (pixUnavailable) {
                            UltraText("Cobrança encerrada.\nVolte aos planos para gerar outro Pix.", color = Color.Black, fontSize = 12)
                        } else if (qrBitmap != null) {
                            // qrBitmap is a delegated property, so Kotlin cannot smart-cast it.
                            // The null check on the previous branch is what makes requireNotNull
                            // hold here.
                            Image(
                                bitmap = requireNotNull(qrBitmap).asImageBitmap(),
                                contentDescription = "QR Code do pagamento Pix",
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            UltraText("QR Code indisponível.\nVolte aos planos para consultar o pedido.", color = Color.Black, fontSize = 11)
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(if (compact) 7.dp else 10.dp)) {
                        UltraText(
                            text = when {
                                // Non-lifetime plans fall back to durationDays when
                                // durationDisplay is blank. With no plan at all, the label reads
                                // "TorreVia • 0 dias".
                                created.plan?.isLifetime == true -> "Vitalício • pagamento único"
                                else -> "${created.plan?.name ?: "TorreVia"} • ${created.plan?.durationDisplay?.takeIf { it.isNotBlank() } ?: "${created.plan?.durationDays ?: 0} dias"}"
                            },
                            fontSize = if (compact) 16 else 20,
                            bold = true,
                        )
                        UltraText(deviceNames.joinToString(" + "), color = Color(0xFFCAD3DF), fontSize = if (compact) 11 else 14)
                        // The large total comes from payment.amount. The line below only shows the
                        // device count next to the formatted unitPrice, for example "3
                        // dispositivos × " followed by the unit price, and is not used to compute
                        // the total.
                        UltraText(pixCurrency(payment.amount), fontSize = if (compact) 28 else 36, bold = true)
                        UltraText(
                            "${deviceNames.size} dispositivos × ${pixCurrency(unitPrice)}",
                            color = Color(0xFFCAD3DF),
                            fontSize = if (compact) 10 else 13,
                        )
                        // The message is chosen in this order: unavailable status, then approved,
                        // then the caller's status text, with "Aguardando pagamento" when that
                        // text is blank. The color depends only on approved, so every other case
                        // is shown in amber.
                        UltraText(
                            text = when {
                                pixUnavailable -> pixUnavailableMessage(payment.status, payment.statusDetail)
                                approved -> "● Pagamento confirmado"
                                else -> "● ${statusText.ifBlank { "Aguardando pagamento" }}"
                            },
                            color = if (approved) Color(0xFF55DF8B) else Color(0xFFFFC35C),
                            bold = true,
                            fontSize = if (compact) 11 else 14,
                        )
                        UltraText(
                            if (pixUnavailable) "Você pode gerar outra cobrança sem cancelar as anteriores." else "Escaneie com o app do seu banco. A confirmação renova os dispositivos selecionados automaticamente.",
                            color = Color(0xFFCAD3DF),
                            fontSize = if (compact) 10 else 13,
                        )
                    }
                }
                // The courtesy action appears only while payment is pending. Its status may be
                // null, and the busy flag and message come straight from the caller.
                if (!approved) {
                    CourtesyAction(
                        status = courtesy,
                        busy = courtesyBusy,
                        message = courtesyMessage,
                        onRequest = onCourtesy,
                    )
                }
                // The click target follows approved. This is the component that holds
                // focusRequester, so the LaunchedEffect above always focuses this button.
                TvFocusableBox(
                    onClick = if (approved) onContinue else onBackToPlans,
                    modifier = Modifier.fillMaxWidth().height(if (compact) 40.dp else 48.dp),
                    cornerRadius = 10.dp,
                    containerColor = Color.White,
                    borderColor = Color(0xFF4B5B70),
                    focusedContainerColor = if (approved) UltraColors.red else Color(0xFF2B3747),
                    focusRequester = focusRequester,
                    enabled = true,
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        UltraText(if (approved) "CONTINUAR" else "VOLTAR AOS PLANOS", fontSize = 13, bold = true)
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF344152)))
                // The expired flag affects only this footer text and does not change the button or
                // the QR area.
                UltraText(
                    if (expired) "Assinatura vencida: acesso bloqueado até confirmar o pagamento." else "A confirmação atualiza automaticamente os dispositivos selecionados.",
                    color = Color(0xFFCAD3DF),
                    fontSize = if (compact) 10 else 12,
                )
            }
        }
    }
}
