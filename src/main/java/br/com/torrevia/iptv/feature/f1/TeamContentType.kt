/*
 * Returns a null content type for each team index in items.
 */
package br.com.torrevia.iptv.feature.f1

import br.com.torrevia.iptv.data.f1.F1Team

private class TeamContentType(val items: List<F1Team>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val d = items[i]
        return null
    }
}
