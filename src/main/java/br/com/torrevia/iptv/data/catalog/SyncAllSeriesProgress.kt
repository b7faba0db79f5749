/*
 * Reports series loading at progress 84; a negative count shows a retry message.
 */
package br.com.torrevia.iptv.data.catalog

internal suspend fun syncAllSeriesProgress(i: Int, onProgress: suspend (Int, String) -> Unit) {
    onProgress(
        84,
        if (i < 0) "Tentando carregar as séries novamente..." else "Carregando séries... $i",
    )
}
