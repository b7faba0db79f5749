/*
 * Content type function for schedule panel items. It returns null for any item.
 */
package br.com.torrevia.iptv.feature.live

internal object LiveSchedulePanelContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
