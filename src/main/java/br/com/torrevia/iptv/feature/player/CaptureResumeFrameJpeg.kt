package br.com.torrevia.iptv.feature.player

import androidx.media3.ui.PlayerView

/**
 * Captures the current frame of [view] as a 640×360 JPEG with quality 65.
 */
private suspend fun captureResumeFrameJpeg(view: PlayerView): ByteArray? =
    DistributedPreviewCapture.captureJpeg(view, 640, 360, 65)
