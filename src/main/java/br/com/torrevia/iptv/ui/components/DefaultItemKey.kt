package br.com.torrevia.iptv.ui.components

/** Content type padrão: nenhum (`null`) para qualquer item. */
object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * Null for every item puts all items in one shared content type.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
