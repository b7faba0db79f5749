/*
 * Cast member data read by Moshi; photoUrl comes from the photo_url key.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class CastMemberDto(
    val id: Int = 0,
    val name: String = "",
    val character: String = "",
    @Json(name = "photo_url") val photoUrl: String = "",
)
