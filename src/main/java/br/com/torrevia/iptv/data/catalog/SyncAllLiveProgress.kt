/*
 * Reports live-channel loading at progress 18; a negative count shows a retry message.
 */
package br.com.torrevia.iptv.data.catalog

internal suspend fun syncAllLiveProgress(i: Int, onProgress: suspend (Int, String) -> Unit) {
    onProgress(
        18,
        if (i < 0) "Tentando carregar os canais novamente..." else "Carregando canais ao vivo... $i",
    )
}
