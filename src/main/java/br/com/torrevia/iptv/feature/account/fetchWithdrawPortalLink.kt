/*
 * Same flow as the index link but requests "withdraw" with its own title. On failure only message
 * is set, and any earlier QR title and URL remain as they were.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState

internal suspend fun fetchWithdrawPortalLink(
    repository: br.com.torrevia.iptv.data.account.AccountRepository,
    portalQrTitle: MutableState<String>,
    portalQrUrl: MutableState<String?>,
    message: MutableState<String>
) {
    repository.portalLink("withdraw")
        .onSuccess {
            portalQrTitle.value = "RESGATE PIX NO CELULAR"
            portalQrUrl.value = it.url
        }
        .onFailure { message.value = it.message ?: "Não foi possível gerar o acesso." }
}
