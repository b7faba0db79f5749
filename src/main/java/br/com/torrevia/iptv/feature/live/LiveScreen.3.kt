/*
 * Lays out the live TV screen as a Row of three columns (categories, channels of the chosen
 * category, and the player with its program guide), and adds a PIN dialog while an adult item or
 * target is pending. No state is kept here: every column reads and writes the same MutableState
 * and State holders, focus requesters and restorer maps passed in by the caller. D-pad keys are
 * caught in preview by onCategoryKey, onChannelKey and onPlayerKey before the focused children see
 * them. List rows come from liveScreenCategoryList and liveScreenChannelList, and granting the PIN
 * hands off to liveScreenOnConfirm.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.AdultPinDialog
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

// Content of the live screen's background box: the category, channel and
// player columns, plus the adult-PIN dialog.

@Composable
private fun BoxScope.LiveScreenContent(
    leftPadding: Dp,
    adultManager: AdultAccessManager,
    categoryListWidth: Dp,
    categoryGapA: Dp,
    categoryGapB: Dp,
    playerWidth: Dp,
    categoryFocusRequester: FocusRequester?,
    sidebarFocusRestorerTargets: Map<String, FocusRequester>,
    sidebarKey: String,
    scope: CoroutineScope,
    channelListState: LazyListState,
    restorerTargets: Map<String, FocusRequester>,
    focusQueue: DpadFocusQueue,
    categoryFocusPositions: IntArray,
    categories: List<String>,
    categoryListState: LazyListState,
    groupFocusRequester: FocusRequester,
    selectedCategoryLastRefresh: ScreenStateStore,
    channelsState: MutableState<List<CatalogItemEntity>>,
    selectedItemState: MutableState<CatalogItemEntity?>,
    focusMoveState: MutableState<Long>,
    selectedCategoryIndex: MutableState<Int>,
    pendingAdultItem: MutableState<CatalogItemEntity?>,
    channelCache: MutableMap<String, List<CatalogItemEntity>>,
    repository: CatalogRepository,
    hasApiError: State<Boolean>,
    selectedTarget: State<PlaybackTarget?>,
    playerFocusLatest: State<Boolean>,
    profileId: String?,
    onFullscreen: () -> Unit,
    login: IptvProvisioning?,
    playerManager: PlayerManager,
    focusEvents: Channel<Unit>,
    categoryFocusQueue: DpadFocusQueue,
    playerFocusRequester: FocusRequester,
    pendingAdultTarget: MutableState<PlaybackTarget?>,
    resolveGen: MutableState<Int>,
    isIdle: State<Boolean>,
    now: EpgNow?,
    epgLoaded: Boolean,
    upcoming: List<EpgNow>,
    isPlaying: State<Boolean>,
    isBuffering: State<Boolean>,
    playerError: State<String?>,
) {
            // Only the channel column is weighted, so it takes whatever width is left after the
            // padding, the two fixed columns and the two gaps; with a 1280dp box, leftPadding 48,
            // category 220, gaps 16 and 16, and player 420, the channel column gets 1280 - 96 -
            // 220 - 32 - 420 = 512dp.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = leftPadding, vertical = 14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // --- Col 1: Categorias ---
Column(Modifier.width(categoryListWidth).fillMaxHeight(), horizontalAlignment = Alignment.Start) {
                    // Header text is rendered as written, in the same muted 11sp bold style the
                    // channel column header uses.
                    UltraText("CATEGORIAS", color = UltraColors.muted, fontSize = 11, bold = true)
                    Spacer(Modifier.height(8.dp))
                    // The chain runs in order. The caller's requester is attached only when one is
                    // given. The restorer uses the sidebar entry for sidebarKey, or
                    // FocusRequester.Default when the map lacks that key, so focus can still
                    // re-enter the group. focusGroup makes the rows one group. onPreviewKeyEvent
                    // lets onCategoryKey see each key before the rows do and consume it by
                    // returning true.
                    LazyColumn(
                        modifier = Modifier
                            .then(if (categoryFocusRequester != null) Modifier.focusRequester(categoryFocusRequester) else Modifier)
                            .focusRestorer(sidebarFocusRestorerTargets[sidebarKey] ?: FocusRequester.Default)
                            .focusGroup()
                            .onPreviewKeyEvent { event ->
                                onCategoryKey(
                                    channelsState = channelsState,
                                    selectedItemState = selectedItemState,
                                    channelListState = channelListState,
                                    restorerTargets = restorerTargets,
                                    scope = scope,
                                    focusMoveState = focusMoveState,
                                    focusQueue = focusQueue,
                                    categoryFocusPositions = categoryFocusPositions,
                                    categories = categories,
                                    categoryListState = categoryListState,
                                    sidebarFocusRestorerTargets = sidebarFocusRestorerTargets,
                                    event = event
                                )
                            },
                        state = categoryListState,
                    ) {
                        // The row builder gets the category, channel, selection and pending-adult
                        // holders that the channel and player columns also read, so a change it
                        // makes reaches those columns on the next recomposition.
                        liveScreenCategoryList(
                            categories = categories,
                            sidebarFocusRestorerTargets = sidebarFocusRestorerTargets,
                            groupFocusRequester = groupFocusRequester,
                            restorerTargets = restorerTargets,
                            adultManager = adultManager,
                            categoryFocusPositions = categoryFocusPositions,
                            selectedCategoryLastRefresh = selectedCategoryLastRefresh,
                            selectedCategoryIndex = selectedCategoryIndex,
                            selectedItemState = selectedItemState,
                            channelsState = channelsState,
                            pendingAdultItem = pendingAdultItem
                        )
                    }
                }

                // Gap between the category and channel columns; it is sized apart from the gap
                // before the player.
                Spacer(Modifier.width(categoryGapA))

                // --- Col 2: Canais da categoria selecionada ---
Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.Start) {
                    UltraText("CANAIS", color = UltraColors.muted, fontSize = 11, bold = true)
                    Spacer(Modifier.height(8.dp))
                    // While the category has no channels, no LazyColumn is composed. So
                    // onChannelKey is not installed, and channelListState is attached to no list
                    // until channels arrive.
                    if (channelsState.value.isEmpty()) {
                        UltraText("Nenhum canal nesta categoria.", color = UltraColors.muted, fontSize = 13)
                    } else {
                        // Unlike the category list, this list has no focus restorer of its own.
                        // Key previews go to onChannelKey with the category list state, the
                        // selected index and the sidebar restorers, so it can act on the category
                        // side.
                        LazyColumn(
                            modifier = Modifier.onPreviewKeyEvent { event ->
                                onChannelKey(
                                    categories = categories,
                                    selectedCategoryIndex = selectedCategoryIndex,
                                    categoryListState = categoryListState,
                                    sidebarFocusRestorerTargets = sidebarFocusRestorerTargets,
                                    scope = scope,
                                    focusMoveState = focusMoveState,
                                    event = event
                                )
                            },
                            state = channelListState,
                        ) {
                            // The row builder gets the cache, repository, login, player manager
                            // and resolveGen, as well as the focus requesters for the player and
                            // the group. Rows can therefore start playback and move focus toward
                            // the player or the categories.
                            liveScreenChannelList(
                                channelsState = channelsState,
                                channelCache = channelCache,
                                repository = repository,
                                restorerTargets = restorerTargets,
                                sidebarFocusRestorerTargets = sidebarFocusRestorerTargets,
                                groupFocusRequester = groupFocusRequester,
                                playerFocusLatest = playerFocusLatest,
                                profileId = profileId,
                                adultManager = adultManager,
                                selectedTarget = selectedTarget,
                                selectedCategoryLastRefresh = selectedCategoryLastRefresh,
                                onFullscreen = onFullscreen,
                                login = login,
                                playerManager = playerManager,
                                focusEvents = focusEvents,
                                categoryFocusQueue = categoryFocusQueue,
                                channelListState = channelListState,
                                playerFocusRequester = playerFocusRequester,
                                selectedCategoryIndex = selectedCategoryIndex,
                                hasApiError = hasApiError,
                                selectedItemState = selectedItemState,
                                pendingAdultTarget = pendingAdultTarget,
                                resolveGen = resolveGen
                            )
                        }
                    }
                }

                // Gap between the channel column and the fixed-width player column.
                Spacer(Modifier.width(categoryGapB))

                // --- Col 3: Player + descricao AGORA ---
Column(Modifier.width(playerWidth).fillMaxHeight(), horizontalAlignment = Alignment.Start) {
                    // Focus target to the left of the player: the selected channel, else the first channel.
                    val focusTarget = selectedItemState.value?.let { restorerTargets[it.key] }
                        ?: restorerTargets[channelsState.value.firstOrNull()?.key]
                    // The box takes the full column width at 16:9, so a 420dp column gives a
                    // 236.25dp tall player. focusedScale 1f keeps it from growing on focus, and
                    // only the red border marks focus. focusTarget is null when the channel list
                    // is empty or neither key is in restorerTargets. OK goes through
                    // liveScreenOnFullscreenClick with isIdle and selectedTarget. The content
                    // lambda gets isFocused, and liveScreenPlayerContent is passed it.
                    TvFocusableBox(
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                            .onPreviewKeyEvent { event ->
                                onPlayerKey(
                                    channelsState = channelsState,
                                    selectedItemState = selectedItemState,
                                    channelListState = channelListState,
                                    restorerTargets = restorerTargets,
                                    scope = scope,
                                    focusMoveState = focusMoveState,
                                    event = event
                                )
                            },
                        focusedScale = 1f,
                        cornerRadius = 10.dp,
                        borderColor = UltraColors.red,
                        containerColor = Color.Black,
                        focusRequester = playerFocusRequester,
                        restorerGroupFocusRequester = groupFocusRequester,
                        restorerTargetFocusRequester = focusTarget,
                        onClick = { liveScreenOnFullscreenClick(playerManager, onFullscreen, isIdle, selectedTarget) },
                    ) { isFocused ->
                        liveScreenPlayerContent(
                            playerManager = playerManager,
                            isIdle = isIdle,
                            selectedTarget = selectedTarget,
                            isPlaying = isPlaying,
                            resolveGen = resolveGen,
                            isBuffering = isBuffering,
                            playerError = playerError,
                            isFocused = isFocused
                        )
                    }

                    // Space between the player box and the title.
                    Spacer(Modifier.height(12.dp))

                    // Title order is the selected catalog item, then the current playback target,
                    // then the placeholder. With no item selected but a target set, the target's
                    // title is shown.
                    val title = selectedItemState.value?.title ?: selectedTarget.value?.title ?: "Selecione um canal"
                    // The title is capped at two lines so a long channel name cannot push the
                    // guide block further down.
                    UltraText(title, fontSize = 18, bold = true, maxLines = 2)
                    Spacer(Modifier.height(4.dp))
                    // The hint matches the player box's onClick, which is the path to fullscreen.
                    UltraText(
                        "AO VIVO • OK para tela cheia",
                        color = UltraColors.muted, fontSize = 10,
                    )

                    // Space between the hint and the guide block below.
                    Spacer(Modifier.height(12.dp))
                    // The Elvis branch runs only when now is null, because EpgBlock returns Unit
                    // and let never gives null. Then epgLoaded decides the text: false shows the
                    // loading line, and true means loading finished with no current programme.
                    now?.let { EpgBlock("AGORA", it, Color.White, UltraColors.muted, 3) }
                        ?: if (!epgLoaded) {
                            UltraText("Carregando programação...", color = UltraColors.muted, fontSize = 10)
                        } else {
                            UltraText("EPG não disponível", color = UltraColors.muted, fontSize = 10)
                        }
                    // The upcoming header and rows are left out entirely when the list is empty,
                    // so no empty section is drawn.
                    if (upcoming.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        UltraText("PRÓXIMOS", color = UltraColors.muted, fontSize = 11, bold = true)
                        Spacer(Modifier.height(6.dp))
                        // Rows keep the order of upcoming. Each row, the last one included, is
                        // followed by a 6dp spacer.
                        upcoming.forEach { u ->
                            UpcomingEpgRow(u)
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
            }
        
    // The dialog is shown while either pending holder is non-null, so a pending channel item and a
    // pending playback target share one dialog. Dismiss clears both holders, which removes the
    // dialog on the next recomposition.
    if (pendingAdultItem.value != null || pendingAdultTarget.value != null) {
        // On grant, liveScreenOnConfirm gets both pending holders plus the cache, repository,
        // player manager, selection, refresh store and resolveGen.
        AdultPinDialog(
            adultManager = adultManager,
            onDismiss = {
                pendingAdultItem.value = null
                pendingAdultTarget.value = null
            },
            onGranted = {
                liveScreenOnConfirm(
                    pendingAdultItem = pendingAdultItem,
                    selectedCategoryIndex = selectedCategoryIndex,
                    pendingAdultTarget = pendingAdultTarget,
                    login = login,
                    channelCache = channelCache,
                    repository = repository,
                    playerManager = playerManager,
                    selectedItemState = selectedItemState,
                    selectedCategoryLastRefresh = selectedCategoryLastRefresh,
                    resolveGen = resolveGen
                )
            }
        )
    }
        }
