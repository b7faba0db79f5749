package br.com.torrevia.iptv.feature.live

// Tipo de conteúdo de cada item da lista: sempre null
class LiveGuideItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read is kept so an index outside the list still throws, as it does for keys.
        items[index]
        return null
    }
}
