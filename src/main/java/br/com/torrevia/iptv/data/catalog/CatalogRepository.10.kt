package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.DistributedPreviewClaimRequest
import br.com.torrevia.iptv.core.network.DistributedPreviewClaimResponse
import br.com.torrevia.iptv.core.network.DistributedPreviewUploadResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class CatalogRepository(
    private val db: TorreViaDatabase,
    private val xtream: XtreamCatalogClient,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?,
) {
    private val epgRam = ConcurrentHashMap<String, EpgNow>()
    private val epgRamOrder = ConcurrentLinkedQueue<String>()

    /** Payload mínimo para claim de preview distribuído (sem Xtream nem URL direta). */
    suspend fun distributedPreviewClaim(
        playback: PlaybackTarget,
        durationMs: Long,
        positionMs: Long,
    ): DistributedPreviewClaimResponse? {
        // Only movies and episodes can claim a preview; anything else yields null.
        if (playback.type != "movie" && playback.type != "episode") return null
        if (playback.contentId.isBlank() || durationMs <= 0L) return null
        val bearer = bearerTokenProvider() ?: return null
        if (bearer.isBlank()) return null
        // runCatching would also catch cancellation, so it is rethrown to keep coroutine
        // cancellation working.
        return runCatching {
            metadataApi.distributedPreviewClaim(
                "Bearer $bearer",
                DistributedPreviewClaimRequest(
                    contentType = playback.type,
                    contentId = playback.contentId,
                    containerExt = playback.containerExt,
                    title = playback.title,
                    seriesTitle = playback.seriesTitle,
                    seasonNumber = playback.seasonNumber,
                    episodeNumber = playback.episodeNumber,
                    durationMs = durationMs,
                    playbackPositionMs = positionMs.coerceAtLeast(0L),
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    suspend fun uploadDistributedPreviewFrame(
        leaseToken: String,
        jpegBytes: ByteArray,
    ): DistributedPreviewUploadResponse? {
        // A blank lease, an empty frame or a missing bearer token skips the upload and returns
        // null.
        if (leaseToken.isBlank() || jpegBytes.isEmpty()) return null
        val bearer = bearerTokenProvider() ?: return null
        if (bearer.isBlank()) return null
        return runCatching {
            val token = leaseToken.toRequestBody("text/plain".toMediaType())
            val frame = jpegBytes.toRequestBody("image/jpeg".toMediaType())
            val umbrellaPart = MultipartBody.Part.createFormData("frame", "frame.jpg", frame)
            metadataApi.distributedPreviewUpload("Bearer $bearer", token, umbrellaPart)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    suspend fun seriesEpisodes(p: IptvProvisioning, series: CatalogItemEntity, force: Boolean = false): List<SeriesEpisodeEntity> {
        val cached = db.seriesEpisodeDao().bySeries(series.id)
        val last = db.seriesEpisodeDao().lastUpdated(series.id) ?: 0L
        // Twelve hours is 43,200,000 ms; with no recorded update, last is 0, so the cache counts
        // as stale.
        val stale = System.currentTimeMillis() - last >= 12 * 60 * 60 * 1000
        if (!force && cached.isNotEmpty() && !stale) return cached
        val fresh = runCatching {
            xtream.fetchSeriesEpisodes(p, series)
        }.getOrElse {
            // Cancellation is rethrown; any other failure counts as an empty fetch.
            if (it is CancellationException) throw it
            emptyList()
        }
        // A failed or empty fetch keeps the cached list, even an empty one, instead of wiping
        // stored episodes.
        if (fresh.isEmpty()) return cached
        // Clearing before the upsert drops episodes the server no longer returns.
        db.seriesEpisodeDao().clearSeries(series.id)
        db.seriesEpisodeDao().upsertAll(fresh)
        return fresh
    }

    fun cachedCurrentEpg(channel: CatalogItemEntity): EpgNow? {
        // Channels without an id fall back to their EPG channel id
        val key = channel.id.ifBlank { channel.epgChannelId }
        if (key.isBlank()) return null
        val now = System.currentTimeMillis()
        return epgRam[key]?.let { e ->
            when {
                // An entry counts as current only while start <= now < end.
                e.startMs <= now && e.endMs > now -> e
                // Expired entries are evicted on read; entries that start in the future are kept
                // but not returned.
                e.endMs <= now -> {
                    removeRam(epgRam, epgRamOrder, key)
                    null
                }
                else -> null
            }
        }
    }

    suspend fun currentEpg(p: IptvProvisioning, channel: CatalogItemEntity): EpgNow? {
        val cached = cachedCurrentEpg(channel)
        if (cached != null) return cached
        val now = System.currentTimeMillis()
        // Falls back to the first of up to four schedule entries that covers the current time.
        return scheduleEpg(p, channel, limit = 4).firstOrNull { it.startMs <= now && it.endMs > now }
    }

    companion object
}
