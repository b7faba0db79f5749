/*
 * Draws an on-screen keyboard panel for typing either an e-mail or a password, without holding the
 * text itself: every key builds a new string from the current value and passes it to
 * onValueChange, so the caller must feed the updated value back in. Two local flags choose the
 * letter or symbol layout and, in password mode only, upper-case letters. The panel is laid out at
 * a fixed 380 dp width and scaled down by overriding LocalDensity. Hardware key presses are caught
 * before the on-screen keys receive them.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import java.util.Locale

/**
 * The password flag switches the title, the length cap, the domain shortcut row, the fourth
 * function key and the case toggle, and changing it reruns the focus effect below.
 */
@Composable
internal fun LoginKeyboardPanel(
    value: String,
    password: Boolean,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flags are remembered only while this composable stays in composition, so they return to
    // letters and lower case when it leaves and comes back.
    var showSymbols by remember { mutableStateOf(false) }
    var uppercase by remember { mutableStateOf(false) }
    val initialFocusRequester = remember { FocusRequester() }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // Each string is one row and each character becomes one key; the first row is the same digits
    // in both layouts, so the key that takes initial focus exists whichever layout is shown.
    val rows = if (showSymbols) {
        listOf("1234567890", "!@#$%&*()", "-_=+[]{}", "\\|;:'\",?./~`<>^")
    } else {
        listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm@.")
    }
    // Upper bound on value length, checked before each single-character append from either the
    // on-screen keys or a hardware key.
    val maxInputLength = if (password) 72 else 190
    // Keyed on password, so it runs on first composition and again whenever the mode changes. The
    // system soft keyboard is hidden and one frame is awaited so the keys and their focus
    // requester are laid out and attached; then focus moves to the first digit key. runCatching
    // swallows the exception requestFocus throws if the requester is still unattached.
    LaunchedEffect(password) {
        softwareKeyboardController?.hide()
        withFrameNanos { }
        runCatching { initialFocusRequester.requestFocus() }
    }
    BoxWithConstraints(modifier = modifier) {
        val sourceDensity = LocalDensity.current
        // The scale is the smaller of the width ratio and the height ratio, with the height budget
        // grown by any font scale above 1. Example: 300 dp by 400 dp at font scale 1.3 gives
        // 300/380 ≈ 0.79 and 400/429 ≈ 0.93, so the panel is drawn at 0.79 of its normal density.
        val baseWidth = 380f
        val baseHeight = 330f
        // Shrink the panel so it fits the available space; it is never enlarged.
        val physicalScale = minOf(1f, minOf(
            maxWidth.value / baseWidth,
            maxHeight.value / (baseHeight * maxOf(1f, sourceDensity.fontScale)),
        ))
        // Multiplying the density makes every dp and sp inside render smaller while the layout
        // keeps its fixed 380 dp width; the 0.01 floor keeps the density positive when the
        // available size is zero.
        CompositionLocalProvider(LocalDensity provides Density(sourceDensity.density * physicalScale.coerceAtLeast(0.01f), sourceDensity.fontScale)) {
            Column(
                modifier = Modifier
                    .width(380.dp)
                    .background(Color(0xEE10131A), RoundedCornerShape(14.dp))
                    .border(1.dp, Color(0xFF414550), RoundedCornerShape(14.dp))
                    .padding(12.dp)
                    // Typing from a hardware keyboard or remote goes straight into the value.
                    .onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Returning true consumes the event. Anything not handled here returns
                        // false, such as arrow and select keys, whose character value is 0, so
                        // focus movement and clicks on the focused key still work.
                        when {
                            keyEvent.key == Key.Backspace -> {
                                // dropLast on an empty value returns an empty string, so Backspace
                                // then just reports "".
                                onValueChange(value.dropLast(1))
                                true
                            }

                            // A key is accepted only without Ctrl or Alt and when its Unicode
                            // value is a valid code point that is neither a control character
                            // below 32 nor DEL (127). Once the cap is reached the whole condition
                            // fails and the key falls through unconsumed.
                            keyEvent.nativeKeyEvent.let {
                                !it.isCtrlPressed &&
                                    !it.isAltPressed &&
                                    Character.isValidCodePoint(it.unicodeChar) &&
                                    it.unicodeChar >= 32 &&
                                    it.unicodeChar != 127
                            } && value.length < maxInputLength -> {
                                // Character.toChars yields two UTF-16 units for code points above
                                // U+FFFF, so such a key adds 2 to the length.
                                val text = String(Character.toChars(keyEvent.nativeKeyEvent.unicodeChar))
                                onValueChange(value + text)
                                true
                            }

                            else -> false
                        }
                    },
            ) {
                UltraText(
                    if (password) "Digite sua senha" else "Digite seu e-mail",
                    fontSize = 16,
                    bold = true,
                )
                Spacer(Modifier.height(8.dp))
                if (!password) {
                    // This is everything before the first '@', or the whole value if there is
                    // none, trimmed and lower-cased. Pressing a domain therefore replaces any
                    // domain already typed: ' Ana@foo' becomes 'ana@' plus the chosen domain.
                    val localPart = value.substringBefore('@').trim().lowercase(Locale.ROOT)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only the first three entries of loginEmailDomains are shown, and a chip
                        // does nothing while the local part is empty.
                        loginEmailDomains.take(3).forEach { domain ->
                            TvFocusableBox(
                                onClick = { if (localPart.isNotEmpty()) onValueChange("$localPart@$domain") },
                                modifier = Modifier.weight(1f).height(30.dp),
                                cornerRadius = 8.dp,
                                focusedBorder = Color.White,
                                containerColor = Color(0xFF263244),
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    UltraText("@$domain", fontSize = 10)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                rows.forEachIndexed { rowIndex, row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEachIndexed { columnIndex, baseKey ->
                            val rawKey = if (uppercase && password) baseKey.uppercaseChar() else baseKey
                            val key = rawKey.toString()
                            TvFocusableBox(
                                onClick = {
                                    if (value.length < maxInputLength) onValueChange(value + key)
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(32.dp),
                                focusRequester = if (rowIndex == 0 && columnIndex == 0) initialFocusRequester else null,
                                cornerRadius = 6.dp,
                                focusedBorder = Color.White,
                                containerColor = Color(0xFF263244),
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    UltraText(
                                        text = key,
                                        fontSize = 15,
                                        bold = true,
                                    )
                                }
                            }
                        }
                    }
                }
                val symbolKeyLabel = if (showSymbols) "ABC" else "Símbolos"
                // The list is rebuilt on every composition, so each lambda reads the current
                // value. The pairs are laid out left to right in this order.
                val specialFunctionKeys = listOf(
                    symbolKeyLabel to { showSymbols = !showSymbols },
                    "Apagar" to { onValueChange(value.dropLast(1)) },
                    "Limpar" to { onValueChange("") },
                    (if (password) "Aa" else ".com") to {
                        if (password) {
                            uppercase = !uppercase
                        } else if (value.length <= 186) {
                            onValueChange("$value.com")
                        }
                    },
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    specialFunctionKeys.forEach { (label, action) ->
                        TvFocusableBox(
                            onClick = action,
                            modifier = Modifier
                                .weight(1f)
                                .height(32.dp),
                            cornerRadius = 6.dp,
                            focusedBorder = Color.White,
                            containerColor = Color(0xFF263244),
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                UltraText(label, fontSize = 10, bold = true)
                            }
                        }
                    }
                }
                // Voltar and Pronto do not touch the text; leaving or submitting is left to the
                // caller's onDismiss and onDone.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TvFocusableBox(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .height(32.dp),
                        cornerRadius = 8.dp,
                        focusedBorder = Color.White,
                        containerColor = Color(0xFF263244),
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            UltraText("Voltar", fontSize = 11)
                        }
                    }
                    TvFocusableBox(
                        onClick = onDone,
                        modifier = Modifier
                            .weight(1f)
                            .height(32.dp),
                        cornerRadius = 8.dp,
                        focusedBorder = Color.White,
                        containerColor = Color(0xFFFF123D),
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            UltraText("Pronto", fontSize = 11, bold = true)
                        }
                    }
                }
            }
        }
    }
}
