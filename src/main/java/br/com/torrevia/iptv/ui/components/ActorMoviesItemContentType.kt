package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CatalogItemEntity

/** Filmography cells use a single content type for recycling. */
class ActorMoviesItemContentType(
    private val items: List<CatalogItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes still throw; null gives every cell one shared type.
        items[index]
        return null
    }
}
