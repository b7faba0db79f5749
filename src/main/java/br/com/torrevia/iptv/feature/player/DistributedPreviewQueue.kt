/*
 * Buffers captured seek-preview JPEG frames and uploads them one at a time on a background IO
 * coroutine. enqueue and enqueueClaimed reject empty or over-300,000-byte images and any frame
 * whose 5-second slot is already pending, stamping each accepted frame with its playback's current
 * generation. A single consumer loop drains the channel, drops expired or stale frames, and runs
 * send within the remaining time budget. cancelPlayback bumps the generation and cancels that
 * playback's in-flight delivery. All shared state is guarded by the object's monitor.
 */
package br.com.torrevia.iptv.feature.player

import android.os.SystemClock
import android.util.Log

import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Global bounded upload queue for captured seek-preview frames.
 */
internal object DistributedPreviewQueue {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Slots queued or being delivered, keyed by catalog, playback key and 5-second slot index; it
     * caps the queue at six and blocks a second frame for the same slot.
     */
    private val pending = mutableSetOf<Triple<CatalogRepository, String, Long>>()
    /**
     * A frame whose stored generation differs from this per-key counter is stale; a missing key
     * reads as 0.
     */
    private val generations = mutableMapOf<String, Long>()
    private val channel = Channel<Frame>(6)
    /**
     * The delivery the consumer is awaiting and its playback key, kept so cancelPlayback can
     * cancel it.
     */
    private var activeDelivery: Deferred<Boolean>? = null
    private var activeDeliveryKey: String? = null

    private data class Frame(
        val catalog: CatalogRepository,
        val playback: PlaybackTarget,
        val duration: Long,
        val position: Long,
        val jpeg: ByteArray,
        val generation: Long,
        val initialLeaseToken: String = "",
        val initialFrameIndex: Int = -1,
        val capturedAt: Long = SystemClock.elapsedRealtime()
    )

    init {
        scope.launch {
            for (frame in channel) {
                // Position 12,345 ms falls in slot 2, which covers 10,000 to 14,999 ms.
                val slotKey = Triple(frame.catalog, frame.playback.key, frame.position / 5000L)
                try {
                    // Frames that waited longer than the delivery budget are dropped.
                    val remaining = 20_000L - (SystemClock.elapsedRealtime() - frame.capturedAt)
                    if (remaining <= 0L || !isCurrent(frame)) continue
                    // A frame captured 4,000 ms ago leaves 16,000 ms for every claim, retry wait
                    // and upload; running out yields false.
                    val delivery = scope.async { withTimeoutOrNull(remaining) { send(frame) } ?: false }
                    synchronized(this@DistributedPreviewQueue) {
                        activeDelivery = delivery
                        activeDeliveryKey = frame.playback.key
                    }
                    try {
                        delivery.await()
                    } catch (e: Exception) {
                        // A cancelled or failed delivery only ends this frame; the loop keeps running.
                        ensureActive()
                    }
                } finally {
                    synchronized(this@DistributedPreviewQueue) {
                        // This finally also runs after the continue above. The slot is freed only
                        // if the generation is unchanged; after a cancel the entry is already
                        // gone, and a same-slot entry may belong to a newer frame.
                        if (generationFor(frame.playback.key) == frame.generation) pending.remove(slotKey)
                        if (activeDeliveryKey == frame.playback.key) {
                            activeDelivery = null
                            activeDeliveryKey = null
                        }
                    }
                }
            }
        }
    }

    fun cancelPlayback(playback: PlaybackTarget, reason: String = "playback_change") {
        val cleared: Int
        synchronized(this) {
            val key = playback.key
            // Raising the generation makes every queued and in-flight frame for this key fail
            // isCurrent, so each is dropped at its next check.
            generations[key] = generationFor(key) + 1L
            pending.removeAll { it.second == key }
            // Cancelling the awaited Deferred ends only that delivery; the consumer catches it and
            // continues with the next frame.
            if (activeDeliveryKey == key) activeDelivery?.cancel(CancellationException("preview_cancel:$reason"))
            cleared = pending.count { it.second == key }
            Log.i("VodPreview", "CANCEL reason=$reason pending=$cleared")
        }
    }

    private fun isCurrent(frame: Frame): Boolean =
        synchronized(this) { generationFor(frame.playback.key) == frame.generation }

    fun pendingCount(playback: PlaybackTarget? = null): Int {
        synchronized(this) {
            if (playback == null) return pending.size
            return pending.count { it.second == playback.key }
        }
    }

    private suspend fun send(frame: Frame): Boolean {
        // isCurrent is rechecked after each network call so a cancel during a request stops
        // further work.
        if (!isCurrent(frame)) return false
        val slot = (frame.position / 5000L).toInt()
        // A caller's lease is used directly only when its frame index equals this slot; other
        // outcomes except paused fall through to claiming a fresh lease.
        if (frame.initialLeaseToken.isNotBlank() && frame.initialFrameIndex == slot) {
            val upload = frame.catalog.uploadDistributedPreviewFrame(frame.initialLeaseToken, frame.jpeg)
            if (!isCurrent(frame)) return false
            if (upload?.ok == true || upload?.duplicate == true) {
                Log.d("VodPreview", "UPLOAD_OK slot=$slot preclaimed=1")
                return true
            }
            if (upload?.paused == true) return false
        }
        // Three attempts, waiting 1,500 ms after the first failure and 3,000 ms after the second,
        // with no wait after the third.
        repeat(3) { attempt ->
            if (!isCurrent(frame)) return false
            val c = frame.catalog.distributedPreviewClaim(frame.playback, frame.duration, frame.position)
            if (!isCurrent(frame)) return false
            if (c?.ok != true) {
                if (attempt < 2) kotlinx.coroutines.delay((attempt + 1) * 1500L)
                return@repeat
            }
            // Disabled or paused ends with no retry; a slot the server already has counts as
            // success.
            if (!c.enabled || c.paused) return false
            if (c.alreadyReady || c.complete || c.coverage?.distributedReadyFrames?.contains(slot) == true) return true
            // No lease needed, a blank token or a lease for another slot is retried rather than
            // uploaded.
            if (!c.needed || c.leaseToken.isBlank() || c.frameIndex != slot) {
                if (attempt < 2) kotlinx.coroutines.delay((attempt + 1) * 1500L)
                return@repeat
            }
            val upload = frame.catalog.uploadDistributedPreviewFrame(c.leaseToken, frame.jpeg)
            if (!isCurrent(frame)) return false
            if (upload?.ok == true || upload?.duplicate == true) {
                Log.d("VodPreview", "UPLOAD_OK slot=$slot retry=${attempt + 1}"); return true
            }
            if (upload?.paused == true) return false
            if (attempt < 2) kotlinx.coroutines.delay((attempt + 1) * 1500L)
        }
        return false
    }

    /**
     * Uses the same monitor as the synchronized blocks; it is reentrant, so calls from inside them
     * don't block.
     */
    @Synchronized private fun generationFor(playbackKey: String): Long = generations[playbackKey] ?: 0L

    /**
     * Passes a lease the caller already holds; enqueue passes a blank token and index -1 so send
     * goes straight to claiming.
     */
    fun enqueueClaimed(catalog: CatalogRepository, playback: PlaybackTarget, duration: Long, position: Long, jpeg: ByteArray, leaseToken: String, frameIndex: Int): Boolean = enqueueInternal(catalog, playback, duration, position, jpeg, leaseToken, frameIndex)
    fun enqueue(catalog: CatalogRepository, playback: PlaybackTarget, duration: Long, position: Long, jpeg: ByteArray): Boolean = enqueueInternal(catalog, playback, duration, position, jpeg, "", -1)

    @Synchronized private fun enqueueInternal(catalog: CatalogRepository, playback: PlaybackTarget, duration: Long, position: Long, jpeg: ByteArray, initialLeaseToken: String, initialFrameIndex: Int): Boolean {
        if (jpeg.isEmpty() || jpeg.size > 300_000 || !hasCapacity(catalog, playback, position)) return false
        val slot = position / 5000L
        val key = Triple(catalog, playback.key, slot)
        val frame = Frame(catalog, playback, duration, position, jpeg, generationFor(playback.key), initialLeaseToken, initialFrameIndex)
        // The key is added before trySend and removed if the channel refuses the frame, so a
        // refused frame never holds its slot.
        pending += key
        if (channel.trySend(frame).isSuccess) { Log.d("VodPreview", "QUEUE slot=$slot bytes=${jpeg.size} pending=${pending.size}"); return true }
        pending -= key
        return false
    }

    @Synchronized fun hasCapacity(catalog: CatalogRepository, playback: PlaybackTarget, position: Long): Boolean {
        val key = Triple(catalog, playback.key, position / 5000L)
        // A frame still being delivered counts here, since its slot is freed only after delivery
        // ends.
        return pending.size < 6 && key !in pending
    }

}
