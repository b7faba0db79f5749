package br.com.torrevia.iptv.data.catalog

/**
 * Always passes -1, never a real item count.
 */
internal suspend fun stageTypeOnItemCount(onItemCount: suspend (Int) -> Unit) {
    // A negative count tells the listener that loading starts over.
    onItemCount(-1)
}
