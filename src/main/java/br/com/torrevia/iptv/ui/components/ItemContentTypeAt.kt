/*
 * Maps a list index to its item's content type; a null index throws NullPointerException.
 */
package br.com.torrevia.iptv.ui.components

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int?, Any?> {
    override operator fun invoke(index: Int?): Any? {
        return contentType(items[index!!])
    }
}
