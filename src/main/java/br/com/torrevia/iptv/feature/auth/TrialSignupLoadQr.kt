package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.provisioning.SessionRepository

private suspend fun loadTrialQr(
    repository: SessionRepository,
    busy: MutableState<Boolean>,
    url: MutableState<String>,
    message: MutableState<String>
) {
    // Delegates unchanged to loadQr with the same four state holders.
    loadQr(repository, busy, url, message)
}
