package br.com.torrevia.iptv.data.catalog

/**
 * Drops blank content keys before they reach the episode lookup.
 */
internal object LegacyKeyNotBlank : (String) -> Boolean {
    override fun invoke(it: String) =
        it.isNotBlank()
}
