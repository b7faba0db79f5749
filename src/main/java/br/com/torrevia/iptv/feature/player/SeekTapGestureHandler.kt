package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SeekTapGestureHandler(
    private val onSeekClick: (Float) -> Unit
) : PointerInputEventHandler {

    // Reports the tap position as a fraction of the bar width
    override suspend fun PointerInputScope.invoke() {
        // A zero width gives 0.0 instead of dividing by zero. For example, a tap at x=300 on a
        // 1200px bar gives 0.25.
        detectTapGestures(onTap = { offset ->
            onSeekClick(if (size.width > 0) offset.x / size.width else 0.0f)
        })
    }
}
