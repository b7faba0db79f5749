package br.com.torrevia.iptv.feature.home

import br.com.torrevia.iptv.core.database.WatchProgressEntity

/**
 * Tipo de conteúdo dos itens da linha.
 */
internal class ContinueItemContentType(
    private val items: List<WatchProgressEntity>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items, as the key lambda does.
        items[index]
        // Sem tipo próprio: todos os itens compartilham o mesmo.
        return null
    }
}
