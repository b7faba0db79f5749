package br.com.torrevia.iptv.core.security

import br.com.torrevia.iptv.core.model.ClientState

/** The signed-in session: the bearer token and the last client state the server sent. */
data class StoredSession(
    val token: String,
    val state: ClientState,
)
