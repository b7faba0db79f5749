package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.model.EpgNow

/** Looks up the lazy-list content type of a schedule entry by its index. */
internal class LiveSchedulePanelItemContentType(
    private val contentType: (EpgNow) -> Any?,
    private val items: List<EpgNow>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; the list must match the lazy
     * list's item count.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
