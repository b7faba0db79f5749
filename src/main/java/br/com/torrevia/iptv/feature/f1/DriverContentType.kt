/*
 * Returns a null content type for every driver index in items.
 */
package br.com.torrevia.iptv.feature.f1

import br.com.torrevia.iptv.data.f1.F1Driver

private class DriverContentType(val items: List<F1Driver>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val d = items[i]
        return null
    }
}
