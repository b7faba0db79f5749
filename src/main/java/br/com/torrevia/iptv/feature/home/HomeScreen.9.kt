package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImagePainter

// Declared elsewhere in this file:
//   @Composable fun scaledDp(f: Float): Dp
//   @Composable fun scaledPx(i: Int): Int
//   fun setRetryCount(state: MutableIntState, value: Int)

internal fun retryCount(state: MutableIntState): Int = state.intValue
private fun retryCountValue(state: MutableIntState) = state.intValue

// On an image load error, stores the current count plus one in the retry state.
internal fun onRetryImageError(current: MutableIntState, retries: MutableIntState, error: AsyncImagePainter.State.Error) {
    // If the same state is passed as both arguments, it is incremented in place. For example, 2
    // becomes 3.
    setRetryCount(retries, retryCountValue(current) + 1)
}

@Composable
private fun PillLabel(text: String, background: Color) {
    // Clip comes before background so the fill follows the rounded corners. Padding comes after so
    // the fill also covers the padded area.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(scaledDp(3f)))
            .background(background)
            .padding(horizontal = scaledDp(12f), vertical = scaledDp(6f)),
        contentAlignment = Alignment.TopStart,
    ) {
        UltraText(text, fontSize = scaledPx(12), bold = true)
    }
}

@Composable
private fun ActionButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadDown: (() -> Boolean)? = null,
    modifier: Modifier = Modifier,
) {
    val shape = scaledDp(5f)
    // Primary buttons use the theme red with no visible focus border. Other buttons use a
    // translucent dark fill with a faint white border.
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier.height(scaledDp(34f)),
        focusScale = 1.02f,
        shape = shape,
        focusedColor = Color.White,
        containerColor = if (primary) UltraColors.red else Color(0xB1142230),
        focusedBorderColor = if (primary) Color.Transparent else Color(0x36FFFFFF),
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadDown = onDpadDown,
        glow = false,
    ) { focused ->
        actionButtonContent(text, focused)
    }
}

@Composable
private fun BoxScope.actionButtonContent(text: String, focused: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        UltraText(
            text,
            fontSize = scaledPx(if (text == "Mais informações") 11 else 12),
            bold = true,
            maxLines = 1,
        )
    }
}
