/*
 * Resolves a device-limit conflict through the repository, passing its challenge and the old
 * device id, then updates the caller's states.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.provisioning.DeviceLimitException
import br.com.torrevia.iptv.core.provisioning.SessionRepository

internal suspend fun resolveDeviceConflictAndReset(
    sessionRepository: SessionRepository,
    conflict: DeviceLimitException,
    oldDeviceId: String,
    errorState: MutableState<String>,
    switchingDeviceIdState: MutableState<String>,
    deviceConflictState: MutableState<DeviceLimitException?>,
) {
    val result = sessionRepository.resolveDeviceConflict(
        conflict.challenge,
        oldDeviceId,
    )
    // A blank or missing failure message falls back to fixed Portuguese text; both outcomes clear
    // the switching device id, but only success clears the conflict.
    result.onFailure { error ->
        errorState.value = error.message?.takeIf { it.isNotBlank() }
            ?: "Não foi possível trocar o dispositivo vinculado."
        switchingDeviceIdState.value = ""
    }.onSuccess {
        deviceConflictState.value = null
        switchingDeviceIdState.value = ""
    }
}
