/*
 * Shows a one-time startup banner image in a full-screen dialog. An effect fetches the banner from
 * the repository and loads its image with Coil under a timeout. Only a successful load stores the
 * title and bitmap in state, and a non-null bitmap is what makes the dialog compose. The dialog
 * width is derived from the screen size and the image aspect ratio. Closing, either by back press
 * or by the button, clears the bitmap, which removes the dialog.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.graphics.drawable.toBitmap

import br.com.torrevia.iptv.core.provisioning.SessionRepository

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Exibe o banner de inicialização.
 *
 * Regras:
 * - em modo offline ou sem resposta da imagem, não exibe nada;
 * - se houver atualização pendente, não sobrepõe o fluxo de atualização.
 */
@Composable
fun StartupBannerHost(
    repository: SessionRepository,
    offline: Boolean,
    updateVisible: Boolean,
) {
    val context = LocalContext.current
    // Null means there is nothing to show. Setting this back to null is the only way the dialog
    // closes.
    var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var title by remember { mutableStateOf("") }

    // Keyed on offline, so the load runs again only when offline changes. Dismissing the banner
    // does not restart it.
    LaunchedEffect(offline) {
        if (offline) return@LaunchedEffect
        val banner = repository.startupBannerOnce() ?: return@LaunchedEffect
        // A null result comes from either the timeout or an exception caught by runCatching.
        // Neither is a SuccessResult, so both leave the state untouched and show nothing.
        val loaded = withTimeoutOrNull(8_000) {
            runCatching {
                val loader = Coil.imageLoader(context)
                val request = ImageRequest.Builder(context)
                    .data(banner.imageUrl)
                    .size(1280, 720)
                    .allowHardware(false)
                    .build()
                loader.execute(request)
            }.getOrNull()
        }
        if (loaded is SuccessResult) {
            // Title is assigned before bitmap, so it is already set when the bitmap triggers the
            // dialog.
            title = banner.title
            bitmap = loaded.drawable.toBitmap().asImageBitmap()
        }
    }

    val currentBitmap = bitmap ?: return
    // Suppresses the dialog but keeps the bitmap. The banner therefore appears once updateVisible
    // turns false.
    if (updateVisible) return

    Dialog(
        onDismissRequest = { bitmap = null },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Height is coerced to at least 1 to avoid dividing by zero. Example: 1280x720 gives
            // about 1.78.
            val safeAspectRatio = currentBitmap.width.toFloat() / currentBitmap.height.coerceAtLeast(1)
            // Landscape screens allow 55% of the width, and other screens allow 90%.
            val horizontalLimit = if (maxWidth > maxHeight) maxWidth * 0.55f else maxWidth * 0.90f
            // Widest image whose height fits in 80% of the screen minus 68dp kept for the rest of
            // the column. Example: maxHeight 720dp gives (576−68)·1.78 ≈ 903dp.
            val verticalLimit = (maxHeight * 0.80f - 68.dp) * safeAspectRatio
            // Example: a 1280x720dp landscape screen gives min(704, 903, 960) = 704dp. A very
            // short screen can make verticalLimit negative, and the 120dp floor applies then.
            val dialogWidth = minOf(horizontalLimit, verticalLimit, 960.dp).coerceAtLeast(120.dp)
            Column(
                modifier = Modifier
                    .width(dialogWidth)
                    .background(Color(0xFF12161D), RoundedCornerShape(14.dp))
                    .border(1.dp, Color(0xFF454D59), RoundedCornerShape(14.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    bitmap = currentBitmap,
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(safeAspectRatio),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(10.dp))
                val closeFocus = remember { FocusRequester() }
                var focused by remember { mutableStateOf(false) }
                // Close button. Its border thickens and turns white while focused, so key-driven
                // navigation shows where focus is.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .focusRequester(closeFocus)
                        .onFocusChanged { focused = it.isFocused }
                        .background(Color(0xFFE9002D), RoundedCornerShape(10.dp))
                        .border(
                            width = if (focused) 2.dp else 1.dp,
                            color = if (focused) Color.White else Color(0xFFFC3655),
                            shape = RoundedCornerShape(10.dp),
                        )
                        .clickable { bitmap = null },
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        text = "FECHAR",
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
                // Waits one frame so the focusRequester modifier is attached before focus is
                // requested. The button then starts focused.
                LaunchedEffect(Unit) {
                    withFrameNanos { }
                    closeFocus.requestFocus()
                }
            }
        }
    }
}
