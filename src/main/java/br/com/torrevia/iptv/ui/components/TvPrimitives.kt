/*
 * Compose building blocks for D-pad driven TV screens: a switch that turns focus on or off for a
 * whole subtree, a focusable clickable box, a text label and a single-line text field.
 * TvFocusRegion publishes a composition-local flag, and each TvFocusableBox beneath it reads that
 * flag to decide whether it may take focus. TvFocusableBox keeps its own focus, press and
 * long-press state. It draws its scale, background and border from the focus flag, passes that
 * flag to its content, and handles keys before the box's children see them. TvTextField uses
 * UltraText for its placeholder and sends up and down keys to the requesters it is given.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import br.com.torrevia.iptv.ui.theme.UltraColors

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Defaults to true, so boxes placed outside any TvFocusRegion stay focusable.
 */
private val LocalTvFocusEnabled = compositionLocalOf { true }

@Composable
fun TvFocusRegion(enabled: Boolean, content: @Composable () -> Unit) {
    // The nearest provider wins, so an enabled region nested inside a disabled one makes its own
    // boxes focusable again.
    CompositionLocalProvider(LocalTvFocusEnabled provides enabled, content = content)
}

@Composable
fun TvFocusableBox(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    scaleFocused: Float = 1f,
    radius: Dp = 14.dp,
    focusedBorder: Color = UltraColors.red,
    idleBorder: Color = Color(0xFF2A2A32),
    background: Color = UltraColors.surface,
    padding: PaddingValues = PaddingValues(0.dp),
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onDpadLeft: (() -> Boolean)? = null,
    onDpadRight: (() -> Boolean)? = null,
    onFocused: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    bringIntoViewOnFocus: Boolean = false,
    // The names most screens pass; each defaults to its counterpart above.
    enabled: Boolean = true,
    cornerRadius: Dp = radius,
    focusRequester: FocusRequester? = requester,
    containerColor: Color = background,
    focusedContainerColor: Color = containerColor,
    focusedBorderColor: Color = focusedBorder,
    borderColor: Color = idleBorder,
    contentPadding: PaddingValues = padding,
    focusedScale: Float = scaleFocused,
    content: @Composable BoxScope.(focused: Boolean) -> Unit
) {
    // Read during composition, so changing the enclosing region recomposes the box and updates
    // canFocus.
    val regionEnabled = LocalTvFocusEnabled.current
    // Set only from onFocusChanged; it drives every focus-dependent visual and is the value handed
    // to content.
    var focused by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    val scope = rememberCoroutineScope()
    // Keyed on the flag, so turning bringIntoViewOnFocus on or off creates or drops the requester.
    val bringIntoViewRequester = remember(bringIntoViewOnFocus) {
        if (bringIntoViewOnFocus) BringIntoViewRequester() else null
    }
    // Pending long-press timer, cancelled on key up and on focus loss.
    var longPressJob by remember { mutableStateOf<Job?>(null) }
    var bringIntoViewJob by remember { mutableStateOf<Job?>(null) }
    // True once the long press has fired, so the following key up does not also click.
    var longPressTriggered by remember { mutableStateOf(false) }
    // True only after a fresh KeyDown started a press on this box; a key already held when focus
    // arrived never sets it.
    var activationPressed by remember { mutableStateOf(false) }
    // Read when focus arrives, so a box recomposed with a new callback calls that one.
    val currentOnFocused by rememberUpdatedState(onFocused)
    // The requester is attached to the caller's modifier ahead of the rest of the chain.
    val focusModifier = focusRequester
        ?.let { modifier.focusRequester(it) }
        ?: modifier
    val bringIntoViewModifier = if (bringIntoViewRequester != null) {
        focusModifier.bringIntoViewRequester(bringIntoViewRequester)
    } else {
        focusModifier
    }

    Box(
        modifier = bringIntoViewModifier
            // Boxes inside a disabled focus region cannot take focus.
            .focusProperties {
                // Both the region and the box must allow focus.
                canFocus = regionEnabled && enabled
                // Only non-null neighbours override traversal; a null leaves the default direction
                // search.
                focusLeft?.let { left = it }
                focusRight?.let { right = it }
                focusUp?.let { up = it }
                focusDown?.let { down = it }
            }
            .zIndex(if (focused) 1f else 0f)
            .graphicsLayer {
                // Scaling happens in the graphics layer, not in layout, so neighbours do not move;
                // the zIndex above draws the enlarged focused box over its siblings.
                val scale = if (focused) focusedScale else 1f
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(cornerRadius))
            .background(if (focused) focusedContainerColor else containerColor)
            .border(if (focused) 2.dp else 1.dp, if (focused) focusedBorderColor else borderColor, RoundedCornerShape(cornerRadius))
            .onFocusChanged { state ->
                focused = state.isFocused
                // On gaining focus the callback runs first, then any earlier scroll request is
                // cancelled so only the latest bring-into-view runs.
                if (state.isFocused) {
                    currentOnFocused?.invoke()
                    bringIntoViewRequester?.let { requester ->
                        bringIntoViewJob?.cancel()
                        bringIntoViewJob = scope.launch {
                            requester.bringIntoView()
                        }
                    }
                } else {
                    // On losing focus all pending work is cancelled and the press state is reset,
                    // so a key up that arrives later cannot click or long-click.
                    bringIntoViewJob?.cancel()
                    bringIntoViewJob = null
                    longPressJob?.cancel()
                    longPressJob = null
                    longPressTriggered = false
                    activationPressed = false
                }
            }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Directional callbacks are consulted only on KeyDown; true consumes the key
                    // and stops the focus move, while false or null falls through to the final
                    // branch, returns false and lets normal traversal happen.
                    val directionHandled = when (event.key) {
                        Key.DirectionUp -> onDpadUp?.invoke()
                        Key.DirectionDown -> onDpadDown?.invoke()
                        Key.DirectionLeft -> onDpadLeft?.invoke()
                        Key.DirectionRight -> onDpadRight?.invoke()
                        else -> null
                    }
                    if (directionHandled == true) return@onPreviewKeyEvent true
                }
                when (event.key) {
                    // Center and Enter are consumed on both key down and key up, whether or not a
                    // click follows.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> when (event.type) {
                        KeyEventType.KeyDown -> {
                            // A new press has repeatCount 0; repeats during that press are
                            // consumed without restarting it. If Enter was held while focus moved
                            // here, the repeats arrive with a count above 0 and activationPressed
                            // false, so they are swallowed and the later key up sees no press and
                            // does not click.
                            if (activationPressed || event.nativeKeyEvent.repeatCount == 0) {
                                if (!activationPressed) {
                                    activationPressed = true
                                    longPressTriggered = false
                                    // Without onLongClick no timer starts, so releasing the key
                                    // always clicks.
                                    onLongClick?.let { action ->
                                        longPressJob = scope.launch {
                                            // The long click fires once the key has been held for
                                            // 650 ms.
                                            delay(650)
                                            longPressTriggered = true
                                            action()
                                        }
                                    }
                                }
                                true
                            } else {
                                true
                            }
                        }
                        KeyEventType.KeyUp -> {
                            // Example: a release at 300 ms cancels the timer and clicks; a release
                            // at 800 ms finds longPressTriggered true and does not click.
                            val shouldClick = activationPressed && !longPressTriggered
                            activationPressed = false
                            longPressJob?.cancel()
                            longPressJob = null
                            longPressTriggered = false
                            if (shouldClick) {
                                onClick()
                            }
                            true
                        }
                        else -> false
                    }
                    else -> false
                }
            }
            // Touch input clicks here; the long-press state machine is
            // driven only by directional-center/Enter keys.
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(contentPadding)
    ) {
        // Content gets the same focus flag that styles the box, so it can restyle itself to match.
        content(focused)
    }
}

/**
 * Text label with no theme lookup; when both are given, fontSize overrides size, and both are in
 * sp.
 */
@Composable
fun UltraText(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 16,
    color: Color = UltraColors.text,
    bold: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    fontSize: Int = size,
) {
    // maxLines defaults to unlimited, and overflow is whatever BasicText does by default.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(color = color, fontSize = fontSize.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal),
        maxLines = maxLines
    )
}

/**
 * Single-line field with autocorrect and automatic capitalization turned off; password masks the
 * text and defaults the keyboard type to Password.
 */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
    requester: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null
) {
    // Local focus flag used only to pick the border width and colour.
    var focused by remember { mutableStateOf(false) }
    // The decoration box draws the placeholder while the value is blank, including whitespace-only
    // values, and draws the inner field after it so the cursor appears on top.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = (requester?.let { modifier.focusRequester(it) } ?: modifier)
            .focusProperties {
                // Up and down are set here for focus search and are also handled explicitly in the
                // key handler below.
                focusUp?.let { up = it }
                focusDown?.let { down = it }
            }
            .onPreviewKeyEvent { event ->
                var handled = false
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        // runCatching keeps a failing requestFocus, such as one on a requester not
                        // attached to any node, from throwing out of key handling; the key counts
                        // as handled even if the request fails.
                        Key.DirectionUp -> focusUp?.let {
                            runCatching { it.requestFocus() }
                            handled = true
                        }
                        Key.DirectionDown -> focusDown?.let {
                            runCatching { it.requestFocus() }
                            handled = true
                        }
                    }
                }
                // Left, right, Enter and all other keys return false, so they reach the text field
                // for cursor movement and editing.
                handled
            }
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF121218))
            .border(if (focused) 2.dp else 1.dp, if (focused) UltraColors.red else Color(0xFF34343D), RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        textStyle = TextStyle(color = UltraColors.text, fontSize = 17.sp),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            autoCorrectEnabled = false,
            capitalization = KeyboardCapitalization.None
        ),
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(UltraColors.red),
        decorationBox = { inner ->
            if (value.isBlank()) UltraText(placeholder, size = 15, color = UltraColors.muted)
            inner()
        }
    )
}
