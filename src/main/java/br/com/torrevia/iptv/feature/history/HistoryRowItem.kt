package br.com.torrevia.iptv.feature.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory

/**
 * Composable body for each item in the History LazyColumn.
 *
 * Resolves the poster and focus requesters for a single row, remembers its
 * focus and play callbacks and renders [HistoryRow].
 *
 * ### Playback
 * The stream URL is built from the stored record; when it is blank the play
 * action does nothing. Completed entries start from the beginning.
 */
class HistoryRowItem(
    private val items: List<WatchProgressEntity>,
    private val rowRequesters: Map<String, FocusRequester>,
    private val rows: List<WatchProgressEntity>,
    private val clearRequester: FocusRequester?,
    private val topNavRequester: FocusRequester?,
    private val dpadFocused: IntArray,
    private val screenState: ScreenStateStore,
    private val provisioning: IptvProvisioning,
    private val playerManagerProvider: () -> PlayerManager,
    private val historyPosterMapDelegate: State<Map<String, String>>,
    private val onOpenPlayer: () -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    /**
     * changed carries the caller's flags: bits 0x6 describe scope and bits 0x30 describe index.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Flags of zero mean the caller did not know whether scope changed, so the composer is
        // asked.
        if ((changed and 0x6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The row is skipped only when the masked flags equal 0x92, that is, scope and index are
        // both unchanged.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // Throws if index is outside items.
            val row = items[index]
            composer.startReplaceGroup(-1070500745)
            sourceInformation(
                composer,
                "CN(index,row)*200@10156L256,205@10452L636,194@9703L1411:HistoryScreen.kt#odn3qo",
            )

            // ── Poster ────────────────────────────────────────────────────────
            val imageUrl = historyPosterMapDelegate.value[row.contentKey].orEmpty()
                .ifBlank { row.poster }

            // ── Focus requester ───────────────────────────────────────────────
            val focusRequester = rowRequesters[row.contentKey]

            // ── Focus navigation wiring ───────────────────────────────────────
            // The first row links to the clear button when there are rows, else to the top navigation.
            val edgeRequester = when {
                // Only the first row gets an edge link. clearRequester is taken while rows is
                // non-empty even if it is null.
                index == 0 && rows.isNotEmpty() -> clearRequester
                index == 0 -> topNavRequester
                else -> null
            }

            // ── Focus state ───────────────────────────────────────────────────
            sourceInformationMarkerStart(composer, -1974181591, "CC(remember):HistoryScreen.kt#9igjgp")
            // The callback is rebuilt whenever dpadFocused, index, screenState or row changes, so
            // focus never records a stale index or key.
            val focusStateChanged = composer.changedInstance(dpadFocused) or
                (((dirty and 0x70) xor 0x30) > 0x20 && composer.changed(index) || (dirty and 0x30) == 0x20) or
                composer.changedInstance(screenState) or composer.changed(row)
            var saveFocusState = composer.rememberedValue()
            if (focusStateChanged || saveFocusState === Composer.Empty) {
                saveFocusState = SaveFocusStateAction(dpadFocused, index, screenState, row)
                composer.updateRememberedValue(saveFocusState)
            }
            @Suppress("UNCHECKED_CAST")
            val onFocused = saveFocusState as () -> Unit
            sourceInformationMarkerEnd(composer)

            // ── openPlayer ────────────────────────────────────────────────────
            sourceInformationMarkerStart(composer, -1974171739, "CC(remember):HistoryScreen.kt#9igjgp")
            // The callback captures row and provisioning when it is built, so it is rebuilt when
            // any of them or the other captured inputs change.
            val playerInputsChanged = composer.changed(provisioning) or composer.changed(row) or
                composer.changed(playerManagerProvider) or
                composer.changed(historyPosterMapDelegate) or composer.changed(onOpenPlayer)
            var openPlayer = composer.rememberedValue()
            if (playerInputsChanged || openPlayer === Composer.Empty) {
                openPlayer = {
                    val playUrl = StreamUrlFactory.forProgress(
                        provisioning,
                        row.contentType,
                        row.contentId,
                        row.containerExt,
                    )
                    if (playUrl.isNotBlank()) {
                        // The player manager is fetched only on click, never during composition.
                        val playerManager = playerManagerProvider()
                        // Poster falls back as for imageUrl but is read at click time. A completed
                        // entry starts at 0; otherwise playback resumes at positionMs.
                        playerManager.playVod(
                            row.toTarget(playUrl).copy(
                                poster = historyPosterMapDelegate.value[row.contentKey]
                                    .orEmpty()
                                    .ifBlank { row.poster },
                            ),
                            if (row.completed) 0L else row.positionMs,
                        )
                        // Reached only after playVod, so a blank URL neither plays nor opens the
                        // player.
                        onOpenPlayer()
                    }
                }
                composer.updateRememberedValue(openPlayer)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = openPlayer as () -> Unit
            sourceInformationMarkerEnd(composer)

            // ── HistoryRow composable ─────────────────────────────────────────
            HistoryRow(
                row,
                imageUrl,
                null,
                focusRequester,
                edgeRequester,
                null,
                onFocused,
                onClick,
                composer,
                0x30000,
                0x4,
            )
            // Closes the group opened by startReplaceGroup and must run before returning.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Keeps the previously emitted row content unchanged.
        composer.skipToGroupEnd()
    }
}
