package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.ui.components.UltraText
import kotlin.math.min
import kotlin.math.roundToInt

// State and callbacks the fullscreen overlay reads from the surrounding player screen.
internal class LiveFullscreenController(
    internal val player: ExoPlayer,
    internal val now: EpgNow?,
    internal val nextNow: EpgNow?,
    internal val isFullHd: Boolean,
    internal val targetState: State<PlaybackTarget?>,
    internal val onBack: () -> Unit,
    internal val overlayPanel: MutableState<LiveOverlayPanel>,
    internal val favoriteTarget: State<*>,
    internal val isFavorite: MutableState<Boolean>,
    internal val epgItems: MutableState<List<EpgNow>>,
    internal val epgLoading: MutableState<Boolean>,
    internal val selectedOption: MutableIntState,
    internal val optionAvailable: MutableState<Boolean>,
    internal val optionEnabled: MutableState<Boolean>,
    internal val panelFocus: FocusRequester,
    internal val backButtonFocus: FocusRequester,
    internal val infoButtonFocus: FocusRequester,
    internal val adjustButtonFocus: FocusRequester,
    internal val scheduleButtonFocus: FocusRequester,
    internal val favoriteButtonFocus: FocusRequester,
    internal val moreInfoButtonFocus: FocusRequester,
    internal val showControls: () -> Unit,
    internal val onInfoClicked: () -> Unit,
    internal val onAdjustClicked: () -> Unit,
    internal val onScheduleClicked: () -> Unit,
    internal val onFavoriteClicked: () -> Unit,
    internal val onMoreInfoClicked: () -> Unit,
    internal val onPanelDismiss: () -> Unit,
    internal val onOptionEnabledChange: (Boolean) -> Unit,
)

@Composable
internal fun BoxWithConstraintsScope.LiveFullscreenContent(
    controller: LiveFullscreenController,
) {
    val player = controller.player
    val now = controller.now
    val nextNow = controller.nextNow
    val isFullHd = controller.isFullHd
    val targetState = controller.targetState
    val onBack = controller.onBack
    val overlayPanel = controller.overlayPanel
    val backButtonFocus = controller.backButtonFocus
    val infoButtonFocus = controller.infoButtonFocus
    val adjustButtonFocus = controller.adjustButtonFocus
    val scheduleButtonFocus = controller.scheduleButtonFocus
    val favoriteButtonFocus = controller.favoriteButtonFocus
    val moreInfoButtonFocus = controller.moreInfoButtonFocus
    val showControls = controller.showControls

    // The overlay is laid out for a reference resolution and scaled to the available space.
    val controlsScale = if (isFullHd) {
        // The scale is the smaller of the width and height ratios against 1920×1080, so the
        // overlay keeps its proportions and always fits. It is clamped to 0.72–1.12. For example,
        // a 1280×720 box gives 0.667, which is raised to 0.72.
        min(maxWidth.value / 1920f, maxHeight.value / 1080f).coerceIn(0.72f, 1.12f)
    } else {
        // Without full HD the reference is 960×540 and the cap is 0.8, so even an exact 960×540
        // box renders at 0.8. A 640×360 box gives 0.667, which is kept.
        min(maxWidth.value / 960f, maxHeight.value / 540f).coerceIn(0.45f, 0.8f)
    }
    fun scaledDp(base: Float): Dp = (base * controlsScale).dp

    // Font sizes are rounded to whole units. For example, 28 at scale 0.72 is 20.16, which becomes
    // 20.
    fun scaledFont(base: Int): Int = (base * controlsScale).roundToInt()
    // The title column takes 760 scaled dp, but leaves at least 200 scaled dp of the width free
    // and never drops below 100.dp. At scale 1 and 1920 wide this is min(760, 1720) = 760.
    val titleMaxWidth = minOf(scaledDp(760f), (maxWidth - scaledDp(200f)).coerceAtLeast(100.dp))

    val scrim = Brush.verticalGradient(
        0f to Color(0xB0000000),
        0.24f to Color(0x36000000),
        0.5f to Color(0x18000000),
        0.72f to Color(0x3A000000),
        1f to Color(0xC7000000),
    )
    // The scrim is composed first so that it draws beneath every control. It is darkest at the top
    // and bottom edges, where the text and pills sit.
    Box(
        Modifier
            .fillMaxSize()
            .background(scrim),
    )
    Row(
        Modifier
            .align(Alignment.TopStart)
            .padding(start = scaledDp(42f), top = scaledDp(30f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        LiveCircleControl(
            "←",
            scaledDp(52f),
            backButtonFocus,
            onBack,
            scaledFont(24),
            rightFocus = infoButtonFocus,
            downFocus = scheduleButtonFocus,
            onInteraction = showControls,
        )
        Spacer(Modifier.width(scaledDp(16f)))
        Column(
            Modifier.width(titleMaxWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Without a playback target the title is left blank.
            val target = targetState.value
            UltraText(
                text = target?.title.orEmpty(),
                fontSize = scaledFont(28),
                bold = true,
                maxLines = 1,
            )
            Spacer(Modifier.height(scaledDp(7f)))
            // The next programme line only appears when a current programme exists. Otherwise the
            // generic live label replaces both lines.
            if (now != null) {
                UltraText(
                    text = "${now.timeLabel.replace('-', '–')}  ${now.title}",
                    fontSize = scaledFont(14),
                    color = Color.White,
                    maxLines = 1,
                )
                nextNow?.let {
                    Spacer(Modifier.height(scaledDp(4f)))
                    UltraText(
                        text = "A seguir: ${it.timeLabel.replace('-', '–')}  ${it.title}",
                        fontSize = scaledFont(13),
                        color = Color(0xFFD4D7DE),
                        maxLines = 1,
                    )
                }
            } else {
                UltraText(
                    "Ao vivo",
                    fontSize = scaledFont(14),
                    color = Color(0xFFD4D7DE),
                    maxLines = 1,
                )
            }
        }
    }
    Row(
        Modifier
            .align(Alignment.TopEnd)
            .padding(top = scaledDp(30f), end = scaledDp(42f)),
        horizontalArrangement = Arrangement.spacedBy(scaledDp(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The requesters after the font size link D-pad neighbours. Back, info and adjust form the
        // top row, and each of them leads down to a pill in the bottom row.
        LiveCircleControl(
            "ⓘ",
            scaledDp(46f),
            infoButtonFocus,
            controller.onInfoClicked,
            scaledFont(18),
            backButtonFocus,
            adjustButtonFocus,
            null,
            favoriteButtonFocus,
            onInteraction = showControls,
        )
        LiveCircleControl(
            "⚙",
            scaledDp(46f),
            adjustButtonFocus,
            controller.onAdjustClicked,
            scaledFont(18),
            infoButtonFocus,
            null,
            null,
            moreInfoButtonFocus,
            onInteraction = showControls,
        )
    }
    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(horizontal = scaledDp(42f), vertical = scaledDp(30f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The pills can scroll sideways only without full HD, where their unscaled labels may
        // overflow the narrower layout. The scroll modifier binds to the else branch only.
        Row(
            if (isFullHd) Modifier.fillMaxWidth() else Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LivePillControl(
                "☰  Programação",
                scheduleButtonFocus,
                null,
                favoriteButtonFocus,
                backButtonFocus,
                null,
                controlsScale,
                showControls,
                onClick = controller.onScheduleClicked,
            )
            Spacer(Modifier.width(scaledDp(10f)))
            val favoriteText = if (controller.isFavorite.value) "♥  Remover dos favoritos" else "♡  Adicionar aos favoritos"
            // The favorite pill is only enabled while a favorite target exists. Its label follows
            // the current favorite state.
            LivePillControl(
                favoriteText,
                favoriteButtonFocus,
                scheduleButtonFocus,
                moreInfoButtonFocus,
                infoButtonFocus,
                null,
                controlsScale,
                showControls,
                controller.favoriteTarget.value != null,
                controller.onFavoriteClicked,
            )
            Spacer(Modifier.width(scaledDp(10f)))
            // FocusRequester.Cancel blocks focus movement in the direction it is passed for, so
            // D-pad input past the last pill stays on it instead of searching further.
            LivePillControl(
                "ⓘ  Mais informações",
                moreInfoButtonFocus,
                favoriteButtonFocus,
                FocusRequester.Cancel,
                adjustButtonFocus,
                null,
                controlsScale,
                showControls,
                onClick = controller.onMoreInfoClicked,
            )
        }
    }
    // The side panel is composed last so that it draws above the rest of the overlay. It is only
    // present while a panel other than NONE is selected.
    if (overlayPanel.value != LiveOverlayPanel.NONE) {
        LiveSidePanel(
            overlayPanel.value,
            player,
            controller.epgItems.value,
            now,
            nextNow,
            controller.epgLoading.value,
            targetState.value?.title.orEmpty(),
            controller.selectedOption.intValue,
            controller.optionAvailable.value,
            controller.optionEnabled.value,
            controller.panelFocus,
            controlsScale,
            controller.onPanelDismiss,
            controller.onOptionEnabledChange,
            showControls,
        )
    }
}
