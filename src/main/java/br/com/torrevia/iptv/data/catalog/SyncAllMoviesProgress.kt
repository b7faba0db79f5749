/*
 * Reports movie loading at progress 52; a negative count shows a retry message.
 */
package br.com.torrevia.iptv.data.catalog

internal suspend fun syncAllMoviesProgress(i: Int, onProgress: suspend (Int, String) -> Unit) {
    onProgress(
        52,
        if (i < 0) "Tentando carregar os filmes novamente..." else "Carregando filmes... $i",
    )
}
