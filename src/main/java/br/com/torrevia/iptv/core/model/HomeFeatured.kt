/*
 * Groups featured home items into movie, series and platform lists, each empty by default.
 */
package br.com.torrevia.iptv.core.model

data class HomeFeatured(
    val movies: List<HomeFeaturedItem> = emptyList(),
    val series: List<HomeFeaturedItem> = emptyList(),
    val platforms: List<HomeFeaturedItem> = emptyList()
)
