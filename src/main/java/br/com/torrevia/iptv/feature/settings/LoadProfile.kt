/*
 * Fetches the account profile from the repository and publishes the outcome into Compose state
 * holders. On success the profile is stored and the edit fields are filled from it; on failure the
 * failed flag and a message are set, with the loading flag raised around the call.
 */
package br.com.torrevia.iptv.feature.settings

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.ClientProfileDto
import br.com.torrevia.iptv.data.account.AccountRepository

internal suspend fun loadProfile(
    repository: AccountRepository,
    loading: MutableState<Boolean>,
    profile: MutableState<ClientProfileDto?>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    document: MutableState<String>,
    password: MutableState<String>,
    notice: MutableState<String>,
    failed: MutableState<Boolean>,
) {
    loading.value = true
    // The notice and failed flag are reset first so that an error from an earlier attempt does not
    // show while the new load runs.
    notice.value = ""
    failed.value = false
    repository.profile().fold(
        onSuccess = { loaded ->
            profile.value = loaded
            fillFields(name, email, phone, document, password, loaded)
            failed.value = false
        },
        onFailure = { error ->
            failed.value = true
            notice.value = error.cleanMessage()
        },
    )
    loading.value = false
}
