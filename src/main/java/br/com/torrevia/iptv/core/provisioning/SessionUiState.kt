/*
 * Session screen states: booting, logged out, blocked with a message, or ready with a ClientState
 * and an offline flag that defaults to false.
 */
package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.core.model.ClientState

sealed interface SessionUiState { data object Booting : SessionUiState; data object LoggedOut : SessionUiState; data class Blocked(val message: String) : SessionUiState; data class Ready(val state: ClientState, val offline: Boolean = false) : SessionUiState }
