package br.com.torrevia.iptv.core.player

/**
 * Buffer sizing for live channels: how many seconds the latency preset keeps behind the live edge
 * and how much extra the chosen pre-roll waits for before playback starts.
 */
object LiveBuffer {
    /** Pre-roll choices in seconds; 0 starts as soon as the preset's own start buffer is there. */
    val PREROLL_CHOICES = listOf(0, 2, 4, 6)

    /** Durations for DefaultLoadControl.Builder.setBufferDurationsMs, in milliseconds. */
    data class Durations(
        val minBufferMs: Int,
        val maxBufferMs: Int,
        val bufferForPlaybackMs: Int,
        val bufferForPlaybackAfterRebufferMs: Int,
    )

    /** Seconds of buffer kept by each preset; CUSTOM uses [customSeconds]. */
    fun effectiveSeconds(latency: LiveLatency, customSeconds: Int): Int = when (latency) {
        LiveLatency.LOW -> 4
        LiveLatency.BALANCED -> 8
        LiveLatency.STABLE -> 15
        LiveLatency.CUSTOM -> customSeconds.coerceIn(2, 30)
    }

    /**
     * Buffers [seconds] ahead and up to three times that; playback starts after one second plus the
     * pre-roll, and after a stall it waits for twice that, never more than the minimum buffer.
     */
    fun loadControlFor(seconds: Int, preroll: Int): Durations {
        val min = seconds * 1_000
        val start = ((1 + preroll) * 1_000).coerceAtMost(min)
        return Durations(min, min * 3, start, (start * 2).coerceAtMost(min))
    }

    /**
     * Bytes for the largest buffer at 8 Mbit/s (5 Mbit/s on low-spec devices), never above
     * [hardCapBytes].
     */
    fun targetBufferBytes(seconds: Int, prerollPercent: Int, hardCapBytes: Int, lowSpec: Boolean): Int {
        val bytesPerSecond = if (lowSpec) 625_000L else 1_000_000L
        return ((seconds * 3L + prerollPercent) * bytesPerSecond).coerceAtMost(hardCapBytes.toLong()).toInt()
    }
}
