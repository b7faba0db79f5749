/*
 * Wraps the popular-search reply, with a success flag, a period length in days and the item list.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class SearchPopularResponse(
    val ok: Boolean = false,
    @Json(name = "period_days") val periodDays: Int = 30,
    val items: List<SearchPopularItemDto> = emptyList(),
)
