package br.com.torrevia.iptv.feature.live

// Chave de cada item da lista: aplica a função de chave ao índice e ao item
class LiveGuideItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws before the key function runs.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
