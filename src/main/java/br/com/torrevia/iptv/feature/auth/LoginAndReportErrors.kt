/*
 * Logs in with the current username and password, and on failure writes the outcome into the
 * caller's Compose states.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.provisioning.DeviceLimitException
import br.com.torrevia.iptv.core.provisioning.SessionRepository

internal suspend fun loginAndReportErrors(
    sessionRepository: SessionRepository,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    deviceConflictState: MutableState<DeviceLimitException?>,
    errorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
) {
    sessionRepository.login(usernameState.value, passwordState.value)
        .onFailure { error ->
            if (error is DeviceLimitException) {
                // A device-limit failure goes to the conflict state and clears the text error.
                deviceConflictState.value = error
                errorState.value = ""
            } else {
                errorState.value = loginErrorPtBr(error)
            }
            // Loading is reset only on failure; success leaves it untouched.
            loadingState.value = false
        }
}
