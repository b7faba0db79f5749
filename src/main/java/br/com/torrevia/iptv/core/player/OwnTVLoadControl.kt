/*
 * Acts as a Media3 LoadControl that hands buffering decisions to one of several DefaultLoadControl
 * instances, chosen per media period. A general control with fixed durations serves non-live and
 * untagged media. For live tunes, one control is prebuilt for each LOW, BALANCED and STABLE
 * latency and each LiveBuffer preroll choice. The OwnTVPlaybackConfig.Tune tag on the media item
 * picks the control on each call. Prepare, stop and release callbacks go to every control so each
 * keeps its own state in step with the player.
 */
package br.com.torrevia.iptv.core.player

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator

class OwnTVLoadControl(lowSpec: Boolean) : LoadControl {
    /**
     * One allocator with 64 KiB segments is shared by every control, so each control's target-byte
     * check counts memory held by the whole player.
     */
    private val allocator = DefaultAllocator(true, 65536)
    private val original: DefaultLoadControl
    private val live: Map<Pair<LiveLatency, Int>, DefaultLoadControl>
    private val controls: List<DefaultLoadControl>

    init {
        original = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(12_000, 50_000, 1_500, 3_000)
            .build()
        live = buildMap {
            for (mode in listOf(LiveLatency.LOW, LiveLatency.BALANCED, LiveLatency.STABLE)) {
                for (preroll in LiveBuffer.PREROLL_CHOICES) {
                    // These controls serve live tunes only; kind 8 is passed to resolve the latency seconds.
                    val seconds = LiveBuffer.effectiveSeconds(mode, 8)
                    val base = LiveBuffer.loadControlFor(seconds, preroll)
                    // The byte target is capped at 16 MiB on low-spec devices and 24 MiB
                    // otherwise.
                    val target = LiveBuffer.targetBufferBytes(
                        seconds = seconds,
                        prerollPercent = preroll,
                        hardCapBytes = if (lowSpec) 16 * 1024 * 1024 else 24 * 1024 * 1024,
                        lowSpec = lowSpec
                    )
                    put(mode to preroll, DefaultLoadControl.Builder()
                        .setAllocator(allocator)
                        .setBufferDurationsMs(
                            base.minBufferMs, base.maxBufferMs,
                            base.bufferForPlaybackMs, base.bufferForPlaybackAfterRebufferMs
                        )
                        .setTargetBufferBytes(target)
                        .build())
                }
            }
        }
        // Lists every control once so lifecycle callbacks reach them all.
        controls = listOf(original) + live.values
    }

    private fun active(p: LoadControl.Parameters): DefaultLoadControl {
        if (p.timeline.isEmpty) return original
        // A failed period or window lookup becomes null and falls back to the general control.
        val localConfig = runCatching {
            val period = p.timeline.getPeriodByUid(p.mediaPeriodId.periodUid, Timeline.Period())
            p.timeline.getWindow(period.windowIndex, Timeline.Window()).mediaItem.localConfiguration
        }.getOrNull()

        // A pair missing from the map, such as CUSTOM latency, also falls back to the general
        // control.
        val tune = localConfig?.tag as? OwnTVPlaybackConfig.Tune ?: return original
        // Only live tunes without the original flag use the latency-specific controls.
        return if (!tune.live || tune.original) original else live[tune.latency to tune.preroll] ?: original
    }

    override fun getBackBufferDurationUs(playerId: PlayerId): Long = original.getBackBufferDurationUs(playerId)
    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean = original.retainBackBufferFromKeyframe(playerId)
    override fun getAllocator(playerId: PlayerId): DefaultAllocator = allocator
    override fun onPrepared(playerId: PlayerId) { controls.forEach { it.onPrepared(playerId) } }
    override fun onStopped(playerId: PlayerId) { controls.forEach { it.onStopped(playerId) } }
    override fun onReleased(playerId: PlayerId) { controls.forEach { it.onReleased(playerId) } }
    override fun onTracksSelected(
        p: LoadControl.Parameters,
        groups: TrackGroupArray,
        selections: Array<ExoTrackSelection?>
    ) = active(p).onTracksSelected(p, groups, selections)
    override fun shouldContinueLoading(p: LoadControl.Parameters): Boolean = active(p).shouldContinueLoading(p)
    override fun shouldStartPlayback(p: LoadControl.Parameters): Boolean = active(p).shouldStartPlayback(p)
}
