package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
private fun LiveCircleControl(
    label: String,
    size: Dp,
    requester: FocusRequester,
    onClick: () -> Unit,
    fontSize: Int,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    onFocused: () -> Unit = {}
) {
    /*
     * Tamanho mínimo de toque usado no modo celular.
     */
    val mobileMinTouchSize = 44.dp

    /*
     * Detecta se está rodando em Android TV.
     *
     * Em TV, mantemos exatamente o valor recebido.
     * Em celular/tablet, garantimos o tamanho mínimo de toque.
     */
    val isTvDevice = LocalConfiguration.current.uiMode and
        // Infix `and` binds tighter than `==`, so only the mode-type bits are compared and
        // night-mode bits never affect the result.
        android.content.res.Configuration.UI_MODE_TYPE_MASK ==
        android.content.res.Configuration.UI_MODE_TYPE_TELEVISION

    /*
     * TV usa o tamanho recebido.
     * Celular ganha alvo de toque mínimo.
     */
    val finalSize = if (isTvDevice) {
        size
    } else {
        // Only grows, never shrinks: 36.dp becomes 44.dp, while 56.dp stays 56.dp.
        size.coerceAtLeast(mobileMinTouchSize)
    }

    // A disabled control stays focusable and navigable. Only the click is dropped, and it is drawn
    // at 35% opacity.
    TvFocusableBox(
        onClick = { if (enabled) onClick() },
        modifier = Modifier
            .size(finalSize)
            .graphicsLayer { alpha = if (enabled) 1f else 0.35f },
        focusedScale = if (primary) 1.07f else 1.055f,
        cornerRadius = size / 2,
        containerColor = if (primary) UltraColors.red else Color(0x9A090B10),
        borderColor = if (primary) UltraColors.red else Color(0x66FFFFFF),
        requester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onFocused = onFocused,
        focusedBorderColor = UltraColors.red
    ) { focused ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(if (focused && !primary) Color(0x661F0710) else Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            // Long labels wrap to at most two lines inside the circle.
            UltraText(
                text = label,
                fontSize = fontSize,
                seedColor = Color.White,
                bold = true,
                maxLines = 2
            )
        }
    }
}

@Composable
private fun LivePillControl(
    text: String,
    requester: FocusRequester,
    focusLeft: FocusRequester,
    focusRight: FocusRequester,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    scale: Float,
    onFocused: () -> Unit,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The radius is always half the height, so the ends stay round at any scale. For example,
    // scale 1.5 gives 72.dp height and a 36.dp radius.
    TvFocusableBox(
        onClick = { if (enabled) onClick() },
        modifier = Modifier
            .height(48.dp * scale)
            .graphicsLayer { alpha = if (enabled) 1f else 0.35f },
        focusedScale = 1.04f,
        cornerRadius = 24.dp * scale,
        containerColor = Color(0xA313161C),
        borderColor = Color(0x66FFFFFF),
        focusedBorderColor = UltraColors.red,
        requester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        contentPadding = PaddingValues(horizontal = 20.dp * scale),
        onFocused = onFocused
    ) { focused ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            /*
             * Glifos da área de uso privado (ícones) usam a fonte FontAwesome.
             */
            val isFa = text.any { it.code in 0xE000..0xF8FF }
            // A single private-use character (U+E000..U+F8FF) anywhere sends the whole text to
            // FontAwesome, including any ordinary letters.
            if (isFa) {
                Text(
                    text = text,
                    fontFamily = FontAwesome,
                    fontSize = (18 * scale).sp,
                    color = if (focused) Color.White else Color.White.copy(alpha = 0.65f),
                    maxLines = 1
                )
            } else {
                // The size is truncated to an Int here, while the icon branch keeps the fraction:
                // scale 1.25 gives 22 here but 22.5.sp there.
                UltraText(
                    text = text,
                    fontSize = (18 * scale).toInt(),
                    seedColor = if (focused) Color.White else Color.White.copy(alpha = 0.65f),
                    bold = true
                )
            }
        }
    }
}
