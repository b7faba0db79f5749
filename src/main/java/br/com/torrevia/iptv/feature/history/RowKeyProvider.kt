package br.com.torrevia.iptv.feature.history

import br.com.torrevia.iptv.core.database.WatchProgressEntity

/**
 * LazyColumn item-key for a History row: applies [key] to the item at the
 * given index.
 *
 * @param key    Builds the key from the index and the item.
 * @param items  Backing snapshot whose size matches the LazyColumn.
 */
class RowKeyProvider(
    private val key: (Int, WatchProgressEntity) -> Any,
    private val items: List<WatchProgressEntity>,
) : (Int) -> Any {
    /**
     * Index must be valid for items, so the snapshot has to match the LazyColumn's item count.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
