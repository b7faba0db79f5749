/*
 * Returns a null content type for every index of items.
 */
package br.com.torrevia.iptv.feature.f1

private class DriverSectionContentType(val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val d = items[i]
        return null
    }
}
