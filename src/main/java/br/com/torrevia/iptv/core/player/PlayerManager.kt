/*
 * Wraps one ExoPlayer that runs on the main looper; its decoder order, load control and stereo cap
 * are fixed when it is built. Every play call goes through start, which sets the current target,
 * clears the failure and, for non-live content, schedules a save that repeats. A player listener
 * copies the state into the flows, reconnects live streams up to three times after an error, and
 * saves on pause and at the end. Saves read the position on the main thread and write the merged
 * row from an IO coroutine.
 */
package br.com.torrevia.iptv.core.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import br.com.torrevia.iptv.core.database.ProgressDao
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.telemetry.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The app's single player. It plays live channels and on-demand titles, reconnects a live channel
 * a few times after a stream error, and saves the position of movies and episodes into the
 * account's progress table. All calls must come from the main thread.
 */
@OptIn(UnstableApi::class)
class PlayerManager(context: Context, private val progressDao: ProgressDao) {
    /**
     * The config settings below are read once, when the player is built.
     */
    private val config = OwnTVPlaybackConfig(context)
    /**
     * Reconnections and the repeating saves are posted here, so they run on the same thread as the
     * player.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * With SupervisorJob, one failed save does not cancel the other saves launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Using the main looper keeps player callbacks on the same thread as the handler and the
     * public methods.
     */
    val player: ExoPlayer = ExoPlayer.Builder(
        context,
        DefaultRenderersFactory(context).setMediaCodecSelector(
            if (config.softwareFirst) SOFTWARE_FIRST else MediaCodecSelector.DEFAULT,
        ),
    )
        .setLoadControl(OwnTVLoadControl(config.lowSpec))
        .setLooper(Looper.getMainLooper())
        .build()
        .apply {
            // With stereo on, the track selector keeps audio to at most two channels.
            if (config.stereo) {
                trackSelectionParameters = trackSelectionParameters.buildUpon().setMaxAudioChannelCount(2).build()
            }
        }

    private val _current = MutableStateFlow<PlaybackTarget?>(null)
    val current: StateFlow<PlaybackTarget?> = _current.asStateFlow()
    private val _buffering = MutableStateFlow(false)
    val buffering: StateFlow<Boolean> = _buffering.asStateFlow()
    private val _failure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = _failure.asStateFlow()
    private val _recovering = MutableStateFlow(false)
    val recovering: StateFlow<Boolean> = _recovering.asStateFlow()
    private val _recoveryMessage = MutableStateFlow("")
    val recoveryMessage: StateFlow<String> = _recoveryMessage.asStateFlow()

    /**
     * Counts live reconnections since the last READY state or the last explicit play, so a stream
     * that recovers gets all three attempts again.
     */
    private var recoveryAttempts = 0
    /**
     * Posts itself again every ten seconds until start or stop removes it.
     */
    private val saveProgress = object : Runnable {
        override fun run() {
            checkpoint()
            handler.postDelayed(this, CHECKPOINT_INTERVAL_MS)
        }
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                _buffering.value = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) {
                    // Reaching READY ends a recovery and resets the attempt budget.
                    recoveryAttempts = 0
                    _recovering.value = false
                }
                if (playbackState == Player.STATE_ENDED) checkpoint()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // A pause is a natural point to keep the position.
                if (!isPlaying) checkpoint()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors that arrive after stop, when there is no target, are ignored.
                val target = _current.value ?: return
                Telemetry.record(
                    eventType = "player_error",
                    contentType = target.type,
                    contentKey = target.key,
                    contentTitle = target.title,
                    positionMs = player.currentPosition,
                    errorCode = error.errorCodeName,
                )
                // Example: a live error becomes attempt 1 of 3 and restarts after 1.5 s; a fourth
                // error in a row sets the failure. Movies and episodes go straight to the failure
                // message.
                if (target.type == "live" && recoveryAttempts < LIVE_RECOVERY_ATTEMPTS) {
                    recoveryAttempts++
                    _recovering.value = true
                    _recoveryMessage.value = "Reconectando ao canal ($recoveryAttempts/$LIVE_RECOVERY_ATTEMPTS)..."
                    // The retry is dropped if the current target no longer equals the failed one,
                    // for example after a channel change or a stop within the delay. It calls
                    // start rather than playLive, so the counter is not reset.
                    handler.postDelayed({ if (_current.value == target) start(target, C_TIME_UNSET) }, RECOVERY_DELAY_MS)
                } else {
                    _recovering.value = false
                    _failure.value = if (target.type == "live") {
                        "Não foi possível reproduzir este canal agora."
                    } else {
                        "Não foi possível reproduzir este conteúdo agora."
                    }
                }
            }
        })
    }

    fun playLive(target: PlaybackTarget) {
        // A play chosen by the user starts with a fresh budget of reconnections.
        recoveryAttempts = 0
        start(target, C_TIME_UNSET)
    }

    /** Plays a movie or an episode, from [startPositionMs] when it is positive. */
    fun playVod(target: PlaybackTarget, startPositionMs: Long = 0L) {
        // A zero or negative position becomes TIME_UNSET, which is the player's default start
        // position.
        start(target, startPositionMs.takeIf { it > 0L } ?: C_TIME_UNSET)
    }

    /** Plays the current target again from where it stopped, after a failure. */
    fun retry() {
        val target = _current.value ?: return
        recoveryAttempts = 0
        // Live restarts at the default position; other content resumes at the player's current
        // position.
        start(target, if (target.type == "live") C_TIME_UNSET else player.currentPosition)
    }

    fun stop() {
        // The save runs before the target is cleared, because checkpoint reads it.
        checkpoint()
        handler.removeCallbacks(saveProgress)
        // This also drops pending live reconnections, so none can restart playback after a stop.
        handler.removeCallbacksAndMessages(null)
        player.stop()
        player.clearMediaItems()
        _current.value = null
        _buffering.value = false
        _failure.value = null
        _recovering.value = false
    }

    fun release() {
        stop()
        // stop runs first so the last position is saved before the player is released.
        player.release()
    }

    private fun start(target: PlaybackTarget, positionMs: Long) {
        // A blank URL is ignored, and whatever is playing keeps playing.
        if (target.url.isBlank()) return
        // The position of the title being left is kept before the switch.
        if (_current.value?.key != target.key) checkpoint()
        // Removing the pending save first keeps a single repeating save running.
        handler.removeCallbacks(saveProgress)
        // The target is set before the media item, so errors from the new stream are charged to
        // it.
        _current.value = target
        _failure.value = null
        val live = target.type == "live"
        player.setMediaItem(config.mediaItem(target.url, live), positionMs)
        player.prepare()
        player.playWhenReady = true
        // Live content never schedules periodic saves.
        if (!live) handler.postDelayed(saveProgress, CHECKPOINT_INTERVAL_MS)
    }

    /** Saves where the current movie or episode is, merged with what the table already holds. */
    private fun checkpoint() {
        val target = _current.value ?: return
        if (target.type != "movie" && target.type != "episode") return
        val position = player.currentPosition
        // Nothing is saved before playback has moved past zero.
        if (position <= 0L) return
        // The duration is negative (TIME_UNSET) while unknown, so it is stored as 0.
        val duration = player.duration.takeIf { it > 0L } ?: 0L
        val row = WatchProgressEntity(
            contentKey = target.key,
            contentType = target.type,
            title = target.title,
            poster = target.poster,
            positionMs = position,
            durationMs = duration,
            updatedAt = System.currentTimeMillis(),
            contentId = target.contentId,
            categoryId = target.categoryId,
            containerExt = target.containerExt,
            seriesId = target.seriesId,
            seriesTitle = target.seriesTitle,
            seasonNumber = target.seasonNumber.toString(),
            episodeNumber = target.episodeNumber.toString(),
            isAdult = target.isAdult,
        )
        // The database lookup and upsert run on IO; any failure is swallowed by runCatching.
        scope.launch {
            runCatching { progressDao.upsert(ProgressCheckpoint.merge(row, progressDao.find(row.contentKey))) }
        }
    }

    private companion object {
        const val C_TIME_UNSET = androidx.media3.common.C.TIME_UNSET
        /**
         * Three live reconnections spaced 1.5 s apart, and a save every ten seconds.
         */
        const val LIVE_RECOVERY_ATTEMPTS = 3
        const val RECOVERY_DELAY_MS = 1_500L
        const val CHECKPOINT_INTERVAL_MS = 10_000L

        /** Lists software decoders before hardware ones, for devices whose hardware misbehaves. */
        val SOFTWARE_FIRST = MediaCodecSelector { mimeType, secure, tunneling ->
            MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
                .sortedBy { it.hardwareAccelerated }
        }
    }
}
