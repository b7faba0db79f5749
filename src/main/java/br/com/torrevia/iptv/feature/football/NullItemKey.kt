package br.com.torrevia.iptv.feature.football

// Default item key lookup: every item gets a null key.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, including a null one, and never throws.
     */
    override fun invoke(item: Any?): Nothing? = null
}
