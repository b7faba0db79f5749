/*
 * Holds featured home items in three lists, each empty by default.
 */
package br.com.torrevia.iptv.core.network

data class HomeFeaturedDto(
    val movies: List<HomeFeaturedItemDto> = emptyList(),
    val series: List<HomeFeaturedItemDto> = emptyList(),
    val platforms: List<HomeFeaturedItemDto> = emptyList(),
)
