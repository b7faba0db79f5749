package br.com.torrevia.iptv.data.catalog

import android.content.Context
import android.net.Uri
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.SeekPreviewRequest
import br.com.torrevia.iptv.core.network.SeekPreviewResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class CatalogRepository(
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?,
) {
    private val firstPageRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope and the uploads running
     * alongside it.
     */
    private val resumeUploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun seekPreview(
        playback: PlaybackTarget,
        durationMs: Long = 0L,
        positionMs: Long = 0L,
    ): SeekPreviewResponse? {
        // Only movies and episodes get seek previews; any other type returns null without a
        // network call.
        if (playback.type != "movie" && playback.type != "episode") return null
        if (playback.contentId.isBlank()) return null
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null

        // Any failure yields null, but cancellation is rethrown so a cancelled caller stops
        // instead of receiving null.
        return runCatching {
            metadataApi.seekPreview(
                bearerToken = "Bearer $token",
                request = SeekPreviewRequest(
                    contentType = playback.type,
                    contentId = playback.contentId,
                    sourceUrl = playback.containerExt,
                    title = playback.title,
                    seriesTitle = playback.seriesTitle,
                    season = playback.seasonNumber,
                    episode = playback.episodeNumber,
                    scrubActive = true,
                    durationMs = durationMs.coerceAtLeast(0L),
                    currentMs = positionMs.coerceAtLeast(0L),
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    /**
     * A page is written back only when at least one of its ratings actually changed. Items with no
     * entry in the map stay as they are.
     */
    private fun applyRatingsToPageCache(ratings: Map<String, String>) {
        if (ratings.isNotEmpty()) {
            for ((key, page) in firstPageRam.entries) {
                var changed = false
                val updated = page.map { item ->
                    val nextRating = ratings[item.key] ?: return@map item
                    if (nextRating == item.rating) {
                        item
                    } else {
                        changed = true
                        item.copy(rating = nextRating)
                    }
                }
                if (changed) {
                    firstPageRam[key] = updated
                }
            }
        }
    }

    /**
     * Accepts 1 to 9 with an optional single decimal, or 10 and 10.0, with a comma or a dot. "7,5"
     * passes; "0.5" and "10.5" fail.
     */
    private fun validRating(rating: String): Boolean {
        val normalized = rating.trim().replace(',', '.')
        return RATING_PATTERN.matches(normalized) &&
            normalized.toDoubleOrNull()?.let { value -> value > 0.0 && value <= 10.0 } == true
    }

    private fun normalizedRating(rating: String): String {
        if (!validRating(rating)) return ""
        // Locale.US keeps the dot as the decimal separator, so "8" becomes "8.0" and "7,5" becomes
        // "7.5". Invalid input gives "".
        val value = rating.trim().replace(',', '.').toDouble()
        return if (value % 1.0 == 0.0) "%.1f".format(Locale.US, value) else String.format(Locale.US, "%.1f", value)
    }

    fun uploadResumeFrame(
        playback: PlaybackTarget,
        position: Long,
        captured: Long,
        bytes: ByteArray,
    ) {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return
        // Frames over 250,000 bytes are dropped without an upload.
        if (playback.contentId.isBlank() || bytes.size > 250_000) return
        resumeUploadScope.launch {
            // Up to two attempts; gives up as soon as the signed-in token changes.
            repeat(2) { attempt ->
                if (bearerTokenProvider() != token) return@launch
                val uploaded = runCatching {
                    val text = "text/plain".toMediaType()
                    metadataApi.uploadResumeFrame(
                        bearerToken = "Bearer $token",
                        type = playback.type.toRequestBody(text),
                        contentId = playback.contentId.toRequestBody(text),
                        positionMs = position.toString().toRequestBody(text),
                        durationMs = captured.toString().toRequestBody(text),
                        frame = MultipartBody.Part.createFormData(
                            "frame",
                            "frame.jpg",
                            bytes.toRequestBody("image/jpeg".toMediaType()),
                        ),
                    )
                }.getOrNull()
                if (uploaded?.ok == true) return@launch
                if (attempt == 0) delay(1_500)
            }
        }
    }

    fun resumeFrameModel(context: Context, row: WatchProgressEntity, retry: Int = 0): Any? {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        if (row.contentId.isBlank()) return null
        val base = METADATA_BASE.trimEnd('/')
        // `v` changes with updatedAt, and `retry` lets a caller force a new URL for the same row.
        val url = "$base/api/v1/resume_frame.php?" +
            "content_type=${Uri.encode(row.contentType)}&content_id=${Uri.encode(row.contentId)}" +
            "&position_ms=${row.positionMs}&v=${row.updatedAt}&retry=$retry"
        // The cache keys use the 64-character hex SHA-256 of the token instead of the raw token.
        // Each account then gets its own cached frames.
        val tokenHash = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return ImageRequest.Builder(context)
            .data(url)
            .addHeader("Authorization", "Bearer $token")
            .memoryCacheKey("resume:$tokenHash:${row.contentKey}:${row.updatedAt}")
            .diskCacheKey("resume:$tokenHash:${row.contentKey}:${row.updatedAt}")
            .build()
    }

    companion object {
        private const val METADATA_BASE = "https://media-portal.example/"
        private val RATING_PATTERN = Regex("""^(10(?:[.,]0)?|[1-9](?:[.,]\d)?)$""")
    }
}
