/*
 * Holds one promotional banner: its display text and images, plus the type, id and section of the
 * content it links to.
 */
package br.com.torrevia.iptv.core.model

data class Banner(
    val id: Long,
    val title: String,
    val subtitle: String,
    val badge: String,
    val buttonText: String,
    val imageUrl: String,
    val contentType: String,
    val contentId: String,
    val contentSection: String,
    val logoUrl: String = ""
)
