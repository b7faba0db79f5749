package br.com.torrevia.iptv.feature.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // Throws if index is outside items.
            val row = items[index]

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
            // The callback is rebuilt whenever dpadFocused, index, screenState or row changes, so
            // focus never records a stale index or key.
            val onFocused = remember(dpadFocused, index, screenState, row) {
                SaveFocusStateAction(dpadFocused, index, screenState, row)
            }

            // ── openPlayer ────────────────────────────────────────────────────
            // The callback captures row and provisioning when it is built, so it is rebuilt when
            // any of them or the other captured inputs change.
            val onClick = remember(provisioning, row, playerManagerProvider, historyPosterMapDelegate, onOpenPlayer) {
                {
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
            }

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
            )
    }
}
