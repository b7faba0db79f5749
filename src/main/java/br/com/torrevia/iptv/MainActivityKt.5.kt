/*
 * Builds the app's main shell: a full-screen host that cross-fades between one screen per route,
 * keeping the current route and other navigation state in remembered Compose state. Client state
 * is collected from ClientRepository, and the screens draw their data from the repositories and
 * stores held in AppContainer. Every route change goes through navigateTo, which drops any target
 * outside the allowed routes. Per-route focus requesters link each screen's first item with its
 * rail entry. Flags shared across branches carry refresh and back-navigation intent from one
 * screen to the next.
 */
package br.com.torrevia.iptv

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.feature.account.AccountScreen
import br.com.torrevia.iptv.feature.auth.TrialSignupScreen
import br.com.torrevia.iptv.feature.f1.F1Screen
import br.com.torrevia.iptv.feature.favorites.FavoritesScreen
import br.com.torrevia.iptv.feature.football.FootballScreen
import br.com.torrevia.iptv.feature.history.HistoryScreen
import br.com.torrevia.iptv.feature.home.HomeScreen
import br.com.torrevia.iptv.feature.live.LiveScreen
import br.com.torrevia.iptv.feature.movies.MoviesScreen
import br.com.torrevia.iptv.feature.search.SearchScreen
import br.com.torrevia.iptv.feature.series.SeriesScreen
import br.com.torrevia.iptv.feature.special.KidsAnimeScreen
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Composes the whole navigable UI; reads live client state from clientRepository and takes
 * repositories, stores and managers from container, passing them into whichever screen the current
 * route selects.
 */
@Composable
private fun AppShell(
    clientRepository: ClientRepository,
    container: AppContainer,
) {
    // Until the repository emits, screens see a ClientState whose provisioning comes from
    // container.emptyProvisioning(); later emissions recompose every branch that reads
    // clientState.
    val clientState = clientRepository.state.collectAsState(
        initial = ClientState(provisioning = container.emptyProvisioning()),
    ).value
    // The single source of truth for which screen is shown; only navigateTo writes it, so it can
    // only hold HOME or an allowed route.
    var route by remember { mutableStateOf(AppRoute.HOME) }
    var playerItem by remember { mutableStateOf<CatalogItemEntity?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Recomputed only when isTrialDemoBuild changes; in the trial demo build the shell is limited
    // to HOME, ANIME and ACCOUNT, otherwise it uses AppRoute.visibleRoutes.
    val allowedRoutes = remember(container.isTrialDemoBuild) {
        if (container.isTrialDemoBuild) {
            listOf(AppRoute.HOME, AppRoute.ANIME, AppRoute.ACCOUNT)
        } else {
            AppRoute.visibleRoutes
        }
    }

    // Built once from the first allowedRoutes and not re-keyed; each screen gets its own
    // first-item requester, and a lookup for a route outside the list yields null.
    val requesters = remember { allowedRoutes.associateWith { FocusRequester() } }
    // A second requester per route, handed to screens as sidebarFocusRequester and used by
    // focusSidebar to move focus back to the rail for the current route.
    val providerRequesters = remember { allowedRoutes.associateWith { FocusRequester() } }
    // Set by the adult-gate callbacks of MOVIES, SERIES, KIDS and ANIME with the value they
    // report; while true those screens get no first-item focus requester.
    var adultUnlocked by remember { mutableStateOf(false) }
    // Only its changes matter, not its value: screens receive a lambda that reads it, and each
    // flip (for example after a continue item is cleared on HOME) signals them to reload.
    var contentRefreshTrigger by remember { mutableStateOf(false) }
    // Set by the SEARCH and FAVORITES open handlers and consumed by the MOVIES and SERIES back
    // handlers, which then return to SEARCH instead of HOME.
    var pendingSearchQuery by remember { mutableStateOf(false) }
    var trialSignupDone by remember { mutableStateOf(false) }
    // -1 is both the starting value and the value restored when leaving MOVIES or SERIES for HOME;
    // otherwise HomeScreen reports its position through onIndicesChanged and gets it back as
    // initialFirstTwoIndices.
    var homeSavedIndex by remember { mutableIntStateOf(-1) }
    var liveSavedIndex by remember { mutableIntStateOf(-1) }
    var f1Query by remember { mutableStateOf("") }
    // The optional repository is wrapped in a flow that emits it once; collection starts from
    // null, so the first composition always sees null, and if the container has no repository the
    // value stays null and FOOTBALL shows a placeholder.
    val footballRepository by (container.footballRepository?.let {
        flow { emit(it) }
    } ?: flowOf(null)).collectAsState(initial = null)
    var footballSavedIndex by remember { mutableIntStateOf(-1) }

    // Requests for routes outside allowedRoutes are silently ignored; for example, in the trial
    // demo build navigateTo(AppRoute.SEARCH) does nothing, which is why HOME's onSearch targets
    // ANIME there.
    val navigateTo: (AppRoute) -> Unit = { target -> if (target in allowedRoutes) route = target }
    // A deep link that maps to no route, or to a route that is not allowed, leaves the current
    // screen unchanged.
    val onBannerClick: (String) -> Unit = { deeplink -> deeplink.toTargetRoute()?.let(navigateTo) }
    val onOpenVideoItem: (CatalogItemEntity) -> Unit = { item -> playerItem = item }
    val onIndicesChanged: (Int) -> Unit = { index -> homeSavedIndex = index }
    // Moves focus back to the rail entry of the current route
    val focusSidebar: () -> Unit = { providerRequesters[route]?.requestFocus() }

    Box(modifier = Modifier.fillMaxSize()) {
        // Both screens take part in each 200 ms cross-fade; the lambda's route parameter shadows
        // the outer variable and names the screen being drawn, which may be the outgoing one.
        AnimatedContent(
            targetState = route,
            transitionSpec = {
                fadeIn(animationSpec = tween(200)) togetherWith
                    fadeOut(animationSpec = tween(200))
            },
            label = "main_route",
        ) { route ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Each branch passes its own route's entries from both requester maps, so focus
                // moves between that screen and its rail entry.
                when (route) {
                    AppRoute.HOME -> {
                        // The search text from HomeScreen is discarded; only the target route
                        // changes. onContinueItem clears the saved progress for the current
                        // profile and item, then flips contentRefreshTrigger so screens holding
                        // the trigger reload.
                        HomeScreen(
                            banners = clientState.banners,
                            appearance = clientState.appearance,
                            homeFeatured = clientState.homeFeatured,
                            provisioning = clientState.provisioning,
                            catalogRepository = container.catalogRepository,
                            onSearchClick = { navigateTo(AppRoute.SEARCH) },
                            onSearch = { _ ->
                                navigateTo(if (container.isTrialDemoBuild) AppRoute.ANIME else AppRoute.SEARCH)
                            },
                            onBannerClick = onBannerClick,
                            onOpenVideoItem = onOpenVideoItem,
                            onIndicesChanged = onIndicesChanged,
                            onContinueItem = { progress ->
                                container.screenState.clearWatchProgress(clientState.profileKey, progress.id)
                                contentRefreshTrigger = !contentRefreshTrigger
                            },
                            firstItemFocusRequester = requesters[AppRoute.HOME],
                            sidebarFocusRequester = providerRequesters[AppRoute.HOME],
                            initialFirstTwoIndices = homeSavedIndex,
                        )
                    }
                    // F1, SEARCH and FAVORITES store a pending item in screenState before
                    // navigating here; liveSavedIndex never changes in this shell, so the initial
                    // index stays -1.
                    AppRoute.LIVE -> {
                        LiveScreen(
                            catalogRepository = container.catalogRepository,
                            provisioning = clientState.provisioning,
                            playerManager = container.playerManager,
                            screenStateStore = container.screenState,
                            adultAccessManager = container.adultAccessManager,
                            searchQuery = "",
                            firstItemFocusRequester = requesters[AppRoute.LIVE],
                            sidebarFocusRequester = providerRequesters[AppRoute.LIVE],
                            initialSelectedIndex = liveSavedIndex,
                            contentRefreshTrigger = { contentRefreshTrigger },
                        )
                    }
                    // onBack resolves in order: a pending return to search wins and is cleared,
                    // otherwise the saved home position is reset and HOME is shown.
                    AppRoute.MOVIES -> {
                        MoviesScreen(
                            catalogRepository = container.catalogRepository,
                            screenStateStore = container.screenState,
                            provisioning = clientState.provisioning,
                            onFocusSidebar = focusSidebar,
                            adultAccessManager = container.adultAccessManager,
                            searchQuery = "",
                            firstItemFocusRequester = if (adultUnlocked) null else requesters[AppRoute.MOVIES],
                            sidebarFocusRequester = providerRequesters[AppRoute.MOVIES],
                            onAdultGateUnlockRequest = { adultUnlocked = it },
                            onBack = {
                                if (pendingSearchQuery) {
                                    // Cleared before navigating, so a second back press from this
                                    // screen goes HOME rather than SEARCH again.
                                    pendingSearchQuery = false
                                    navigateTo(AppRoute.SEARCH)
                                } else {
                                    // Resets HOME's saved position so HomeScreen starts from its
                                    // default position instead of where it was left.
                                    homeSavedIndex = -1
                                    navigateTo(AppRoute.HOME)
                                }
                            },
                            contentRefreshTrigger = { contentRefreshTrigger },
                        )
                    }
                    // Same flag, focus and back rules as MOVIES, applied to the series catalog.
                    AppRoute.SERIES -> {
                        SeriesScreen(
                            catalogRepository = container.catalogRepository,
                            screenStateStore = container.screenState,
                            provisioning = clientState.provisioning,
                            onFocusSidebar = focusSidebar,
                            adultAccessManager = container.adultAccessManager,
                            searchQuery = "",
                            firstItemFocusRequester = if (adultUnlocked) null else requesters[AppRoute.SERIES],
                            sidebarFocusRequester = providerRequesters[AppRoute.SERIES],
                            onAdultGateUnlockRequest = { adultUnlocked = it },
                            onBack = {
                                if (pendingSearchQuery) {
                                    pendingSearchQuery = false
                                    navigateTo(AppRoute.SEARCH)
                                } else {
                                    homeSavedIndex = -1
                                    navigateTo(AppRoute.HOME)
                                }
                            },
                            contentRefreshTrigger = { contentRefreshTrigger },
                        )
                    }
                    // KIDS and ANIME share KidsAnimeScreen, told apart only by the route argument;
                    // unlike MOVIES and SERIES they also receive the unlocked flag directly and
                    // have no onBack.
                    AppRoute.KIDS -> {
                        KidsAnimeScreen(
                            route = AppRoute.KIDS,
                            catalogRepository = container.catalogRepository,
                            screenStateStore = container.screenState,
                            provisioning = clientState.provisioning,
                            onFocusSidebar = focusSidebar,
                            adultAccessManager = container.adultAccessManager,
                            searchQuery = "",
                            firstItemFocusRequester = if (adultUnlocked) null else requesters[AppRoute.KIDS],
                            sidebarFocusRequester = providerRequesters[AppRoute.KIDS],
                            onAdultGateUnlockRequest = { adultUnlocked = it },
                            isAdultUnlocked = adultUnlocked,
                            contentRefreshTrigger = { contentRefreshTrigger },
                        )
                    }
                    // The only content route besides HOME in the trial demo build; HOME's search
                    // action sends users here in that build.
                    AppRoute.ANIME -> {
                        KidsAnimeScreen(
                            route = AppRoute.ANIME,
                            catalogRepository = container.catalogRepository,
                            screenStateStore = container.screenState,
                            provisioning = clientState.provisioning,
                            onFocusSidebar = focusSidebar,
                            adultAccessManager = container.adultAccessManager,
                            searchQuery = "",
                            firstItemFocusRequester = if (adultUnlocked) null else requesters[AppRoute.ANIME],
                            sidebarFocusRequester = providerRequesters[AppRoute.ANIME],
                            onAdultGateUnlockRequest = { adultUnlocked = it },
                            isAdultUnlocked = adultUnlocked,
                            contentRefreshTrigger = { contentRefreshTrigger },
                        )
                    }
                    AppRoute.FOOTBALL -> {
                        // The null check is repeated through requireNotNull because Kotlin cannot
                        // smart-cast a delegated property such as footballRepository.
                        if (footballRepository != null) {
                            FootballScreen(
                                footballRepository = requireNotNull(footballRepository),
                                catalogRepository = container.catalogRepository,
                                provisioning = clientState.provisioning,
                                playerManager = container.playerManager,
                                screenStateStore = container.screenState,
                                adultAccessManager = container.adultAccessManager,
                                searchQuery = "",
                                firstItemFocusRequester = requesters[AppRoute.FOOTBALL],
                                sidebarFocusRequester = providerRequesters[AppRoute.FOOTBALL],
                                initialFirstTwoIndices = footballSavedIndex,
                            )
                        } else {
                            // Focusable placeholder while no football repository is available
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // An empty, clickable box that takes the first-item requester and
                                // points left to the rail requester, so focus requests for
                                // FOOTBALL have a target while the repository is null.
                                TvFocusableBox(
                                    onClick = {},
                                    leftFocusRequester = providerRequesters[AppRoute.FOOTBALL],
                                    focusRequester = requesters[AppRoute.FOOTBALL],
                                    content = {},
                                )
                            }
                        }
                    }
                    AppRoute.F1 -> {
                        F1Screen(
                            f1Repository = container.f1Repository,
                            catalogRepository = container.catalogRepository,
                            firstItemFocusRequester = requesters[AppRoute.F1],
                            sidebarFocusRequester = providerRequesters[AppRoute.F1],
                            onOpenItem = { sessionItem ->
                                coroutineScope.launch {
                                    // Runs in the shell's coroutine scope: a stored catalog item
                                    // matching the session id is used if one is found, otherwise
                                    // the session item itself.
                                    val saved = container.catalogRepository.findF1SessionCatalogItem(sessionItem.id)
                                    // The pending item is stored before navigation so LIVE can
                                    // find it when it is composed; if LIVE is not an allowed
                                    // route, navigateTo does nothing and the item stays stored.
                                    container.screenState.setPendingItem(saved ?: sessionItem)
                                    // Navigation happens inside the coroutine, after the lookup
                                    // finishes, so the route changes only once the item is
                                    // resolved.
                                    navigateTo(AppRoute.LIVE)
                                }
                            },
                            onQueryChanged = { f1Query = it },
                        )
                    }
                    AppRoute.SEARCH -> {
                        SearchScreen(
                            catalogRepository = container.catalogRepository,
                            screenStateStore = container.screenState,
                            searchQuery = "",
                            firstItemFocusRequester = requesters[AppRoute.SEARCH],
                            sidebarFocusRequester = providerRequesters[AppRoute.SEARCH],
                            onOpenItem = { item: CatalogItemEntity ->
                                container.screenState.setPendingItem(item)
                                pendingSearchQuery = route == AppRoute.SEARCH
                                navigateTo(
                                    when (item.contentType) {
                                        // Content type picks the destination: TYPE_MOVIE opens
                                        // MOVIES, TYPE_SERIES opens SERIES, and any other type,
                                        // including unknown ones, opens LIVE.
                                        CatalogItemEntity.TYPE_MOVIE -> AppRoute.MOVIES
                                        CatalogItemEntity.TYPE_SERIES -> AppRoute.SERIES
                                        else -> AppRoute.LIVE
                                    },
                                )
                            },
                        )
                    }
                    // The comparison uses the AnimatedContent parameter, which is FAVORITES in
                    // this branch, so opening an item always sets the flag and MOVIES or SERIES
                    // later return to SEARCH.
                    AppRoute.FAVORITES -> {
                        FavoritesScreen(
                            catalogRepository = container.catalogRepository,
                            screenStateStore = container.screenState,
                            firstItemFocusRequester = requesters[AppRoute.FAVORITES],
                            sidebarFocusRequester = providerRequesters[AppRoute.FAVORITES],
                            onOpenItem = { item: CatalogItemEntity ->
                                container.screenState.setPendingItem(item)
                                pendingSearchQuery = route == AppRoute.FAVORITES
                                navigateTo(
                                    when (item.contentType) {
                                        CatalogItemEntity.TYPE_MOVIE -> AppRoute.MOVIES
                                        CatalogItemEntity.TYPE_SERIES -> AppRoute.SERIES
                                        else -> AppRoute.LIVE
                                    },
                                )
                            },
                        )
                    }
                    // History reloads through refreshKey, so clearing a continue item on HOME also
                    // refreshes this list.
                    AppRoute.HISTORY -> {
                        HistoryScreen(
                            catalogRepository = container.catalogRepository,
                            provisioning = clientState.provisioning,
                            onFocusSidebar = focusSidebar,
                            screenStateStore = container.screenState,
                            firstItemFocusRequester = requesters[AppRoute.HISTORY],
                            sidebarFocusRequester = providerRequesters[AppRoute.HISTORY],
                            refreshKey = { contentRefreshTrigger },
                        )
                    }
                    AppRoute.ACCOUNT -> {
                        // The choice follows clientState.isTrial and is made again whenever the
                        // repository emits a new state.
                        if (clientState.isTrial) {
                            // Trial users: show signup/upgrade when account is selected
                            TrialSignupScreen(
                                sessionRepository = container.sessionRepository,
                                state             = clientState,
                                trialDemoButtonEnabled = false,
                                onSignupSuccess   = { trialSignupDone = true },
                            )
                        } else {
                        // Logout, account deletion and refresh are delegated to container and
                        // accountRepository; this shell changes no route or local state for them.
                        AccountScreen(
                            accountRepository      = container.accountRepository,
                            apiBaseUrl             = "",
                            isTrial                = false,
                            firstItemFocusRequester = requesters[AppRoute.ACCOUNT],
                            sidebarFocusRequester  = providerRequesters[AppRoute.ACCOUNT],
                            adultAccessManager     = container.adultAccessManager,
                            onLogout               = { container.logoutToTrialFallback() },
                            onDeleteAccount        = { container.deleteAccount() },
                            onRefresh              = { container.accountRepository.refresh() },
                        )
                        }
                    }
                }
            }
        }
    }
}
