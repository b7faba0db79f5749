/*
 * Asks the repository for the "index" portal link and, on success, sets a QR title and URL. On
 * failure only message changes, so the previous title and URL stay.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState

internal suspend fun fetchIndexPortalLink(
    repository: br.com.torrevia.iptv.data.account.AccountRepository,
    portalQrTitle: MutableState<String>,
    portalQrUrl: MutableState<String?>,
    message: MutableState<String>
) {
    repository.portalLink("index")
        .onSuccess {
            portalQrTitle.value = "MINHA CONTA NO CELULAR"
            portalQrUrl.value = it.url
        }
        .onFailure { message.value = it.message ?: "Não foi possível gerar o acesso." }
}
