/*
 * Builds the Portuguese user-facing message for a failed catalog load. The error's class picks the
 * wording, and the catalog type picks the noun for what failed to load. Unknown types fall back to
 * a generic noun, and unlisted error classes get a generic retry message.
 */
package br.com.torrevia.iptv.data.catalog

internal object CatalogLoadMessages {
    fun failure(type: String, error: Throwable): String {
        val target = when (type) {
            "live" -> "os canais"
            "movie" -> "os filmes"
            "series" -> "as séries"
            else -> "o conteúdo"
        }
        // A CatalogStageFailure shows its own message unchanged, or an empty string if it has
        // none.
        return when (error) {
            is CatalogStageFailure -> error.message.orEmpty()
            is CatalogConnectionFailure ->
                "A conexão foi interrompida enquanto carregávamos $target. " +
                    "Verifique sua conexão e tente novamente."
            is CatalogStorageFailure ->
                "Não foi possível salvar $target neste dispositivo. " +
                    "Verifique o espaço disponível e tente novamente."
            is CatalogFormatFailure -> {
                // Format failures use the bare plural without an article, so "movie" gives
                // "filmes" rather than "os filmes".
                val content = when (type) {
                    "live" -> "canais"
                    "movie" -> "filmes"
                    "series" -> "séries"
                    else -> "conteúdos"
                }
                "Não foi possível ler a lista de $content. " +
                    "Tente novamente mais tarde."
            }
            else -> "Não foi possível carregar $target. Tente novamente mais tarde."
        }
    }
}
