package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.provisioning.SessionRepository

private suspend fun loadTrialQr(
    repository: SessionRepository,
    busy: MutableState<Boolean>,
    url: MutableState<String>,
    message: MutableState<String>
) {
    // Delegates to loadQr, which writes its results into these state holders.
    loadQr(repository, { busy.value = it }, { url.value = it }, { message.value = it })
}
