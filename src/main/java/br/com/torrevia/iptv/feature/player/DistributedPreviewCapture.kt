/*
 * Grabs the current video frame from a PlayerView's surface as a small bitmap on the main thread,
 * then JPEG-encodes it on the Default dispatcher and returns the bytes. captureJpeg calls
 * captureBitmap first and then owns the bitmap, recycling it after compression. A null at any step
 * yields a null result.
 */
package br.com.torrevia.iptv.feature.player

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.ui.PlayerView
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captura um quadro do vídeo do PlayerView e o comprime em JPEG.
 *
 * Regras:
 * - aceita somente TextureView/SurfaceView do próprio PlayerView;
 * - recusa superfície ausente ou com 16 px ou menos de largura/altura;
 * - usa PixelCopy para copiar o quadro de uma SurfaceView.
 */
internal object DistributedPreviewCapture {
    suspend fun captureJpeg(
        playerView: PlayerView,
        width: Int = 320,
        height: Int = 180,
        quality: Int = 55,
    ): ByteArray? {
        // Requested sizes below 16 are raised to 16, so a width of 8 becomes 16 and the target
        // bitmap is never smaller than 16 x 16.
        val targetWidth = width.coerceAtLeast(16)
        val targetHeight = height.coerceAtLeast(16)
        val bitmap = captureBitmap(
            playerView = playerView,
            targetWidth = targetWidth,
            targetHeight = targetHeight,
        ) ?: return null

        // Encoding runs off the main thread. The bitmap is recycled on both the normal and the
        // throwing path, so callers never receive it or need to free it.
        return withContext(Dispatchers.Default) {
            try {
                val output = ByteArrayOutputStream(32 * 1024)
                // Quality is clamped to 35..75, so the default 55 passes unchanged and 90 becomes
                // 75. A false return from compress yields null.
                val compressed = bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    quality.coerceIn(35, 75),
                    output,
                )
                bitmap.recycle()
                if (compressed) output.toByteArray() else null
            } catch (e: Throwable) {
                runCatching { bitmap.recycle() }
                null
            }
        }
    }

    private suspend fun captureBitmap(
        playerView: PlayerView,
        targetWidth: Int,
        targetHeight: Int,
    ): Bitmap? {
        // View sizes and bitmaps are read on the main thread, and immediate skips a redispatch
        // when the caller is already there.
        return withContext(Dispatchers.Main.immediate) {
            val surfaceView = playerView.videoSurfaceView ?: return@withContext null
            if (surfaceView.width <= 16 || surfaceView.height <= 16) return@withContext null

            when (surfaceView) {
                is TextureView -> runCatching {
                    surfaceView.getBitmap(targetWidth, targetHeight)
                }.getOrNull()
                is SurfaceView -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // PixelCopy needs API 24 (N) and a preallocated target of the requested size.
                    // On older APIs a SurfaceView yields null.
                    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                    // The coroutine resumes exactly once, from the callback posted on the main
                    // looper. When the copy fails or request throws IllegalArgumentException, the
                    // bitmap is recycled and null is returned.
                    suspendCoroutine<Bitmap?> { continuation ->
                        try {
                            PixelCopy.request(
                                surfaceView,
                                bitmap,
                                { result ->
                                    if (result == PixelCopy.SUCCESS) {
                                        continuation.resume(bitmap)
                                    } else {
                                        bitmap.recycle()
                                        continuation.resume(null)
                                    }
                                },
                                Handler(Looper.getMainLooper()),
                            )
                        } catch (e: IllegalArgumentException) {
                            bitmap.recycle()
                            continuation.resume(null)
                        }
                    }
                } else {
                    null
                }
                else -> null
            }
        }
    }
}
