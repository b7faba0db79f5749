/*
 * Turns hardware key events into edits of a shared draft string: Backspace removes the last
 * character, and printable characters are appended up to a length cap.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class LoginKeyboardDialogKeyHandler(
    private val password: Boolean,
    private val draftState: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Events other than key-down return false, so they stay unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key == Key.Backspace) {
            draftState.value = draftState.value.dropLast(1)
            return true
        }
        val unicode = nativeEvent.unicodeChar
        if (nativeEvent.isCtrlPressed || nativeEvent.isAltPressed) return false
        // Drops invalid code points, control characters below 32, and DEL (127).
        if (!Character.isValidCodePoint(unicode) || unicode < 32 || unicode == 127) return false
        val maxLength = if (password) 72 else 190
        // At the cap (72 for password, otherwise 190) the key returns false and is not consumed.
        if (draftState.value.length >= maxLength) return false
        draftState.value += String(Character.toChars(unicode))
        return true
    }
}
