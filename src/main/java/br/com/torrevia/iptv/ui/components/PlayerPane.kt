/*
 * Wraps a Media3 PlayerView for Compose and adds two overlays used around it: a buffering spinner
 * and a failure dialog. PlayerPane builds and configures the native view once in its factory,
 * reapplies focus, player, click and touch handling, controller and resize settings on every
 * recomposition in update, and in onRelease clears the listeners, detaches the player and reports
 * null through onPlayerViewReady. PlayerBufferingOverlay draws a rotating ring on black only while
 * visible is true. PlayerFailureOverlay shows a dialog with retry and back buttons only while
 * message is non-null, then moves focus to retry after one frame.
 */
package br.com.torrevia.iptv.ui.components

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
import android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
import android.widget.FrameLayout
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
fun PlayerPane(
    player: Player,
    modifier: Modifier = Modifier,
    controls: Boolean = false,
    fillVideo: Boolean = false,
    videoOutputEnabled: Boolean = true,
    useTextureView: Boolean = false,
    nativeFocusEnabled: Boolean = true,
    onNativeKeyDown: ((Int) -> Boolean)? = null,
    onPlayerViewReady: ((PlayerView?) -> Unit)? = null,
    onPlayerTap: (() -> Unit)? = null,
) {
    // The factory runs once per view instance and update runs after it and on each recomposition,
    // so every setting that depends on a parameter is written in both places.
    AndroidView(
        modifier = modifier,
        factory = { androidContext ->
            val view = if (useTextureView) {
                // The inflated root is cast straight to PlayerView, so a layout whose root is some
                // other view type throws ClassCastException here.
                LayoutInflater.from(androidContext)
                    .inflate(R.layout.torrevia_player_texture, null, false) as PlayerView
            } else {
                PlayerView(androidContext)
            }
            view.isFocusable = nativeFocusEnabled
            view.isFocusableInTouchMode = nativeFocusEnabled
            view.descendantFocusability = if (nativeFocusEnabled) FOCUS_AFTER_DESCENDANTS else FOCUS_BLOCK_DESCENDANTS
            view.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            view.setOnClickListener(
                if (onPlayerTap == null) {
                    null
                } else {
                    View.OnClickListener { onPlayerTap() }
                },
            )
            view.isClickable = onPlayerTap != null
            // Without the controller, every touch is consumed and a release becomes a click.
            view.setOnTouchListener(
                if (onPlayerTap == null || controls) {
                    null
                } else {
                    // Returning true for every event keeps DOWN and MOVE from reaching anything
                    // else, and performClick on ACTION_UP fires the click listener set above,
                    // which calls onPlayerTap. When controls is true this listener stays null, so
                    // the built-in controller still gets its touches.
                    View.OnTouchListener { touchedView, event ->
                        if (event.action == MotionEvent.ACTION_UP) {
                            touchedView.performClick()
                        }
                        true
                    }
                },
            )
            view.useController = controls
            view.resizeMode = if (fillVideo) {
                // ZOOM scales the video to cover the whole view and crops the overflow; FIT scales
                // it to fit inside, leaving bars on the sides that don't match.
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            view.keepScreenOn = true
            view.player = player.takeIf { videoOutputEnabled }
            onPlayerViewReady?.invoke(view)
            view.setOnKeyListener { _, keyCode, event ->
                event.action == KeyEvent.ACTION_DOWN && (onNativeKeyDown?.invoke(keyCode) == true)
            }
            view
        },
        onRelease = {
            onPlayerViewReady?.invoke(null)
            it.setOnKeyListener(null)
            it.setOnClickListener(null)
            it.setOnTouchListener(null)
            it.player = null
        },
        update = {
            val nextPlayer = if (videoOutputEnabled) player else null
            it.isFocusable = nativeFocusEnabled
            it.isFocusableInTouchMode = nativeFocusEnabled
            it.descendantFocusability = if (nativeFocusEnabled) FOCUS_AFTER_DESCENDANTS else FOCUS_BLOCK_DESCENDANTS
            if (it.player != nextPlayer) {
                // Assigning only on a change means recompositions that keep the same player and
                // flag leave the existing binding as it is, while toggling videoOutputEnabled
                // attaches or detaches the player.
                it.player = nextPlayer
            }
            it.setOnClickListener(
                if (onPlayerTap == null) {
                    null
                } else {
                    // The listeners are rebuilt on every update so they capture the current
                    // onPlayerTap; the ones from the factory would keep calling the lambda from
                    // the first composition.
                    View.OnClickListener { onPlayerTap() }
                },
            )
            it.isClickable = onPlayerTap != null
            it.setOnTouchListener(
                if (onPlayerTap == null || controls) {
                    null
                } else {
                    View.OnTouchListener { touchedView, event ->
                        if (event.action == MotionEvent.ACTION_UP) {
                            touchedView.performClick()
                        }
                        true
                    }
                },
            )
            it.useController = controls
            it.resizeMode = if (fillVideo) {
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            it.setOnKeyListener { _, keyCode, event -> event.action == KeyEvent.ACTION_DOWN && (onNativeKeyDown?.invoke(keyCode) == true) }
        },
    )
}

@Composable
fun PlayerBufferingOverlay(
    visible: Boolean,
    modifier: Modifier = Modifier,
    message: String = "Carregando...",
) {
    // The early return comes before rememberInfiniteTransition, so a hidden overlay holds no
    // animation state and the spin starts again from 0 degrees each time it reappears.
    if (!visible) return

    val transition = rememberInfiniteTransition(label = "playerBufferSpinner")
    // One full turn every 820 ms with linear easing, so the speed stays constant across the wrap
    // from 360 back to 0.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 820, easing = LinearEasing),
        ),
        label = "playerBufferRotation",
    )

    Box(modifier = modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(
                modifier = Modifier
                    .size(54.dp)
                    .graphicsLayer { rotationZ = rotation },
            ) {
                // Both arcs are inset by half the stroke width so the stroke stays inside the
                // canvas: at a density of 2 the stroke is 10 px, the canvas is 108 px, and the arc
                // box is 98 px starting at (5, 5).
                val strokeWidth = 5.dp.toPx()
                drawArc(
                    color = Color(0x33FFFFFF),
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                    size = Size(size.width - strokeWidth, size.height - strokeWidth),
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
                // The red arc starts at the top, -90 degrees, and covers 235 of the 360 degrees.
                // The graphicsLayer rotation turns the whole canvas, so the arc moves without its
                // angles changing.
                drawArc(
                    color = UltraColors.red,
                    startAngle = -90f,
                    sweepAngle = 235f,
                    useCenter = false,
                    topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                    size = Size(size.width - strokeWidth, size.height - strokeWidth),
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
            }
            Spacer(Modifier.height(14.dp))
            UltraText(message, color = Color.White, size = 13, bold = true)
        }
    }
}

@Composable
fun PlayerFailureOverlay(
    message: String?,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // A null message means there is no failure, so the dialog exists only while message is
    // non-null.
    if (message == null) return

    // Outside taps don't close the dialog; a back press goes through onDismissRequest to onBack.
    // usePlatformDefaultWidth false lets the Box below fill the full screen width.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        val retryRequester = remember { FocusRequester() }
        val backRequester = remember { FocusRequester() }
        // Keyed on Unit, this runs once each time the dialog content enters composition.
        // runCatching absorbs the exception requestFocus throws when the requester isn't attached
        // to a focusable node yet.
        LaunchedEffect(Unit) {
            // Wait one frame before moving focus to the retry button.
            withFrameNanos {}
            runCatching { retryRequester.requestFocus() }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xF5101018))
                .padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.width(500.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                UltraText("Reprodução interrompida", size = 23, bold = true)
                Spacer(Modifier.height(16.dp))
                UltraText(message, color = Color.White, size = 16)
                Spacer(Modifier.height(24.dp))
                // The two boxes reference each other's requesters, as focusDown here and focusUp
                // below, so the D-pad can move between retry and back.
                TvFocusableBox(
                    onClick = onRetry,
                    modifier = Modifier.width(240.dp).height(48.dp),
                    focusRequester = retryRequester,
                    focusedBorderColor = UltraColors.red,
                    focusDown = backRequester,
                ) { focused ->
                    UltraText("Tentar novamente", size = 17, color = Color.White, bold = true)
                }
                Spacer(Modifier.height(12.dp))
                TvFocusableBox(
                    onClick = onBack,
                    modifier = Modifier.width(240.dp).height(44.dp),
                    focusRequester = backRequester,
                    focusUp = retryRequester,
                ) {
                    UltraText("Voltar", size = 16, color = Color.White)
                }
            }
        }
    }
}
