/*
 * One cast member; the character and photo URL default to empty strings when not given.
 */
package br.com.torrevia.iptv.core.model

data class CastMember(
    val id: Int,
    val name: String,
    val character: String = "",
    val photoUrl: String = ""
)
