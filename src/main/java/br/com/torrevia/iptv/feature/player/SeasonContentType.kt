package br.com.torrevia.iptv.feature.player

/**
 * Every season item gets the same null type, so all slots are interchangeable.
 */
private class SeasonContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the lookup only checks the index.
        items[index]
        return null
    }
}
