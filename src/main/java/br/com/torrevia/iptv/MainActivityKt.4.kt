/*
 * Two coroutine-scope helpers turn UI events into navigation: one finishes a VOD playback and
 * hands off to returnToDetailsAfterVod, the other opens a banner through showBanner or falls back
 * to a fixed route. Each does its suspending work by launching in the receiver scope, so callers
 * return at once. Results reach the UI only through the setScreen and setup callbacks and the
 * shared pendingDetailTarget and pendingBanner states.
 */
package br.com.torrevia.iptv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.ui.components.AppTopNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


/**
 * Returns as soon as the coroutine is launched, so callers cannot await the return to details, and
 * cancelling the receiver scope also cancels that navigation.
 */
internal fun CoroutineScope.finishVodAndReturnToDetails(
    finished: PlaybackTarget,
    screen: AppRoute,
    container: AppContainer,
    setScreen: (AppRoute) -> Unit,
    pendingDetailTarget: MutableState<String?>,
) {
    launch {
        returnToDetailsAfterVod(screen, container, finished, setScreen, pendingDetailTarget)
    }
}

/**
 * Opens the banner's content, or the movies screen when there is no banner.
 */
internal fun CoroutineScope.openBanner(
    target: Banner?,
    container: AppContainer,
    clientState: ClientState,
    setScreen: (AppRoute) -> Unit,
    setup: (AppRoute) -> Unit,
    pendingDetailTarget: MutableState<String?>,
    pendingBanner: MutableState<Banner?>,
) {
    // A null target switches screen synchronously without launching a coroutine, and it leaves
    // pendingDetailTarget and pendingBanner untouched.
    if (target == null) {
        setScreen(AppRoute.MOVIES)
    } else {
        // showBanner is given setup rather than setScreen, so the route for banner content goes
        // through that callback instead.
        launch {
            showBanner(target, container, clientState, setup, pendingDetailTarget, pendingBanner)
        }
    }
}

