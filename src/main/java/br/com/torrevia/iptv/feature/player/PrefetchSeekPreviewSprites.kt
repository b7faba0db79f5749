/*
 * Queues background Coil loads for the sprite sheets near the current seek-preview sprite.
 */
package br.com.torrevia.iptv.feature.player

import android.content.Context

import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto

import coil.Coil
import coil.request.ImageRequest

internal suspend fun prefetchSeekPreviewSprites(spriteIndex: Int, manifest: SeekPreviewManifestDto, context: Context) {
    // The window spans up to two sprites on each side, clamped: index 1 of four sprites gives
    // 0..3, and an empty list makes end -1, so nothing loads.
    val start = (spriteIndex - 2).coerceAtLeast(0)
    val end = (spriteIndex + 2).coerceAtMost(manifest.spriteUrls.lastIndex)

    for (index in start..end) {
        Coil.imageLoader(context).enqueue(ImageRequest.Builder(context)
            .data(manifest.spriteUrls[index]).crossfade(false)
            .build())
    }
}
