/*
 * Describes one featured home entry by content type and id; all display and category fields
 * default to empty text.
 */
package br.com.torrevia.iptv.core.model

data class HomeFeaturedItem(
    val contentType: String,
    val contentId: String,
    val title: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val categoryId: String = "",
    val categoryName: String = "",
    val containerExt: String = ""
)
