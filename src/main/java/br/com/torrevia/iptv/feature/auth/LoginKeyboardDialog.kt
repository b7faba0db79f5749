/*
 * Provides an on-screen keyboard dialog for entering a login e-mail, username or password with a
 * TV remote, plus a row of e-mail domain completions. LoginKeyboardDialog holds the typed text as
 * local state. On-screen key clicks and hardware key events both append to that text, capped at 72
 * characters for passwords and 190 otherwise. EmailDomainSuggestions derives completions from the
 * current text through emailDomainSuggestions and loginEmailDomains, and picking one replaces the
 * text. OK passes the final, optionally trimmed and lowercased, text to onDone.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText

import java.util.Locale

fun emailDomainSuggestions(value: String): List<String> {
    val atCount = value.count { it == '@' }
    // Inputs like "ana" or "a@b@c" produce no suggestions.
    if (atCount != 1) return emptyList()

    val localPart = value.substringBefore('@').trim().lowercase(Locale.ROOT)
    val domainPrefix = value.substringAfter('@').lowercase(Locale.ROOT)

    return if (localPart.isEmpty() || domainPrefix in loginEmailDomains) {
        emptyList()
    } else {
        loginEmailDomains
            .filter { it.startsWith(domainPrefix) }
            .map { domain -> "$localPart@$domain" }
    }
}

@Composable
fun EmailDomainSuggestions(
    value: String,
    onSelect: (String) -> Unit,
) {
    val suggestions = emailDomainSuggestions(value)
    // With no suggestions no Row is emitted at all, so the keyboard layout takes no extra space.
    if (suggestions.isEmpty()) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        suggestions.forEach { suggestion ->
            TvFocusableBox(
                onClick = { onSelect(suggestion) },
                modifier = Modifier.height(36.dp),
                cornerRadius = 8.dp,
                focusedContainerColor = Color.White,
                containerColor = Color(0xFF263244),
                focusedScale = 1.05f
            ) {
                Box(
                    Modifier
                        .padding(horizontal = 12.dp)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    // The chip shows only "@domain", but onSelect receives the whole address.
                    UltraText("@${suggestion.substringAfter('@')}", fontSize = 12)
                }
            }
        }
    }
}

@Composable
fun LoginKeyboardDialog(
    initialValue: String,
    password: Boolean,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
    emailOnly: Boolean = false,
    title: String? = null,
    normalizeEmail: Boolean = true
) {
    // The remember has no key, so initialValue seeds the text only on first composition, and later
    // changes to the parameter are ignored while the dialog stays shown.
    var value by remember { mutableStateOf(initialValue) }
    var shift by remember { mutableStateOf(false) }
    var symbols by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    val firstFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val letters = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm", "@._-+!#${'$'}%&")
    val digits = listOf("1234567890", "!@#${'$'}%&*()", "-_=+[]{}", "\\|;:'\",?", "./~`<>^")
    // Symbol mode shows the five rows of digits. Otherwise a number row sits above the four letter
    // rows. In both layouts the first key is '1', which carries firstFocusRequester.
    val rows = if (symbols) digits else listOf("1234567890") + letters

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Runs once when the dialog content enters composition. It hides the system soft keyboard
        // and puts focus on the first key. runCatching swallows any exception requestFocus raises,
        // such as when the requester is not yet attached.
        LaunchedEffect(Unit) {
            keyboardController?.hide()
            runCatching { firstFocusRequester.requestFocus() }
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xB8000000))
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            // A window shorter than 400dp, such as one 360dp tall, switches to 32dp keys, tighter
            // padding and smaller fonts.
            val compact = maxHeight < 400.dp
            val keyHeight = if (compact) 32.dp else 42.dp

            Column(
                modifier = Modifier
                    .width(minOf(660.dp, maxWidth))
                    .heightIn(max = maxHeight)
                    .background(Color(0xFF111923), RoundedCornerShape(16.dp))
                    .padding(if (compact) 10.dp else 14.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // An explicit title wins. Otherwise the password case is checked before emailOnly.
                UltraText(title ?: if (password) "Digite sua senha" else if (emailOnly) "Digite seu e-mail" else "E-mail ou usuário", fontSize = if (compact) 15 else 18, bold = true)
                Spacer(Modifier.height(4.dp))
                // A masked password shows one bullet per character. MOSTRAR toggles showPassword
                // to reveal the real text.
                UltraText(
                    text = if (password && !showPassword) "•".repeat(value.length) else if (value.isEmpty()) "Digite abaixo" else value,
                    fontSize = if (compact) 14 else 16,
                    maxLines = 1
                )
                Spacer(Modifier.height(4.dp))

                // weight(1f, fill = false) lets this key area shrink and scroll on short screens
                // so the Cancel/OK row below stays visible.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .onPreviewKeyEvent { event ->
                            // Hardware/remote keyboard: backspace deletes, printable ASCII is appended
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Backspace on empty text stays empty, since dropLast on "" returns
                            // "".
                            if (event.key == Key.Backspace) {
                                value = value.dropLast(1)
                                return@onPreviewKeyEvent true
                            }
                            // unicodeChar is 0 for non-printing keys such as D-pad arrows. These
                            // fall to false and are not consumed, so focus navigation keeps
                            // working.
                            val character = event.nativeKeyEvent.unicodeChar
                            // The same length caps as the on-screen keys apply here. Uppercase and
                            // symbols typed on a hardware keyboard are accepted even when the
                            // on-screen shift would not apply.
                            if (character in 32..126 && value.length < if (password) 72 else 190) {
                                value += character.toChar()
                                true
                            } else {
                                false
                            }
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Domain completion is never offered while entering a password.
                    if (!password) {
                        EmailDomainSuggestions(value = value) { completed ->
                            value = completed
                        }
                    }

                    rows.forEachIndexed { rowIndex, row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEachIndexed { columnIndex, rawKey ->
                                val keyChar = if (shift && (password || !normalizeEmail)) rawKey.uppercaseChar() else rawKey
                                val keyText = keyChar.toString()
                                TvFocusableBox(
                                    onClick = {
                                        if (value.length < if (password) 72 else 190) value += keyText
                                    },
                                    modifier = Modifier.weight(1f).height(keyHeight),
                                    cornerRadius = 6.dp,
                                    focusedContainerColor = Color.White,
                                    containerColor = Color(0xFF263244),
                                    focusRequester = if (rowIndex == 0 && columnIndex == 0) firstFocusRequester else null,
                                    focusedScale = 1.05f
                                ) {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        UltraText(keyText, fontSize = if (compact) 14 else 17, bold = true)
                                    }
                                }
                            }
                        }
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Built on every recomposition. Each label and action depends on the
                        // current mode flags, so the fourth and fifth keys change role between
                        // password and e-mail entry.
                        val actionKeys = listOf<Pair<String, () -> Unit>>(
                            "⌫" to { value = value.dropLast(1) },
                            "LIMPAR" to { value = "" },
                            (if (symbols) "ABC" else "#+=") to { symbols = !symbols },
                            (if (password || !normalizeEmail) "Aa" else ".com") to {
                                if (!password && normalizeEmail) {
                                    // The bound 186 keeps the result within 190, because 186 + 4
                                    // characters of ".com" equals 190.
                                    if (value.length <= 186) value += ".com"
                                } else {
                                    // Shift is not reset when switching to symbols, so it still
                                    // applies on return to letters.
                                    shift = !shift
                                }
                            },
                            (if (password) "MOSTRAR" else "ESPAÇO") to {
                                // In password mode this key only toggles masking and never inserts
                                // a space, so passwords cannot contain spaces typed from the
                                // on-screen keys.
                                if (password) {
                                    showPassword = !showPassword
                                } else if (value.length < 190) {
                                    value += " "
                                }
                            }
                        )

                        actionKeys.forEach { (label, onClick) ->
                            TvFocusableBox(
                                onClick = onClick,
                                modifier = Modifier.weight(1f).height(keyHeight),
                                cornerRadius = 6.dp,
                                focusedContainerColor = Color.White,
                                containerColor = Color(0xFF263244),
                                focusedScale = 1.05f
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    UltraText(label, fontSize = if (compact) 10 else 12, bold = true)
                                }
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel calls onDismiss without calling onDone, so the typed text is
                    // discarded.
                    TvFocusableBox(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .height(if (compact) 36.dp else 44.dp),
                        focusedContainerColor = Color.White,
                        containerColor = Color(0xFF263244)
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            UltraText("Cancelar")
                        }
                    }

                    // OK does not call onDismiss itself. It only hands the result to onDone.
                    TvFocusableBox(
                        onClick = {
                            val result = if (password) {
                                // Passwords are returned exactly as typed, including leading and
                                // trailing spaces.
                                value
                            } else {
                                val cleanValue = value.trim()
                                if (normalizeEmail) cleanValue.lowercase(Locale.ROOT) else cleanValue
                            }
                            onDone(result)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(if (compact) 36.dp else 44.dp),
                        focusedContainerColor = Color.White,
                        containerColor = Color(0xFFFF123D)
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            UltraText("OK", bold = true)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The list order sets the order of the suggestion chips. Exact matches against these entries
 * suppress suggestions in emailDomainSuggestions.
 */
val loginEmailDomains = listOf(
    "gmail.com",
    "hotmail.com",
    "outlook.com",
    "yahoo.com",
    "icloud.com",
    "live.com",
    "uol.com.br",
    "bol.com.br"
)
