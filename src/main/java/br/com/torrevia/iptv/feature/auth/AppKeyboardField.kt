/*
 * Draws a focusable one-line text field for a TV screen. Clicking it hands off to onOpenKeyboard,
 * while presses on a hardware keyboard edit the text in place. The field keeps no text of its own.
 * Each edit is built from the current value and passed to onValueChange, so the caller must store
 * the result and pass it back before the next key can build on it. Password fields show one bullet
 * per character.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText

@Composable
fun AppKeyboardField(
    value: String,
    placeholder: String,
    onOpenKeyboard: () -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    requester: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    compact: Boolean = false,
    fieldHeight: Dp? = null,
) {
    TvFocusableBox(
        onClick = onOpenKeyboard,
        requester = requester,
        focusUp = focusUp,
        focusDown = focusDown,
        modifier = modifier
            .height(fieldHeight ?: if (compact) 44.dp else 50.dp)
            // Characters typed on a hardware keyboard are applied to the value directly.
            .onPreviewKeyEvent { event ->
                val nativeEvent = event.nativeKeyEvent
                // Key-up events pass through unhandled, so each press edits the text only once.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                if (event.key == Key.Backspace) {
                    // On an empty value this yields an empty value, and the key is still consumed.
                    onValueChange(value.dropLast(1))
                    return@onPreviewKeyEvent true
                }
                // unicodeChar is 0 for keys with no printable character, such as the arrow keys,
                // so the check below leaves those keys unhandled.
                val codePoint = nativeEvent.unicodeChar
                val hasModifier = nativeEvent.isCtrlPressed || nativeEvent.isAltPressed
                // Rejected keys return false, so other handlers such as D-pad focus moves still
                // receive them.
                if (
                    hasModifier ||
                    !Character.isValidCodePoint(codePoint) ||
                    codePoint < 32 ||
                    codePoint == 127
                ) return@onPreviewKeyEvent false
                val limit = if (password) 72 else 190
                // At the limit the key is ignored but not consumed. For example, a 72-character
                // password drops the next letter.
                if (value.length >= limit) return@onPreviewKeyEvent false
                // toChars turns a code point above the Basic Multilingual Plane into a surrogate
                // pair, so the length can grow by 2.
                val nextValue = value + String(Character.toChars(codePoint))
                onValueChange(nextValue)
                true
            },
        cornerRadius = 10.dp,
        focusedBorderColor = Color(0xFFFF1A3D),
        containerColor = Color(0xFF121218),
        content = {
            Box(Modifier.fillMaxSize().padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
                UltraText(
                    when {
                        value.isEmpty() -> placeholder
                        // The bullet count follows value.length in UTF-16 units, the same measure
                        // the input limit uses.
                        password -> "•".repeat(value.length)
                        else -> value
                    },
                    size = if (compact) 14 else 16,
                    color = if (value.isEmpty()) Color(0xFF9DA6B5) else Color.White,
                    maxLines = 1,
                )
            }
        },
    )
}
