package br.com.torrevia.iptv.feature.home

import br.com.torrevia.iptv.core.database.WatchProgressEntity

/**
 * Chave de cada item da linha, calculada a partir do índice e do item.
 */
internal class ContinueItemKey(
    private val key: (Int, WatchProgressEntity) -> Any,
    private val items: List<WatchProgressEntity>
) : (Int) -> Any {

    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
