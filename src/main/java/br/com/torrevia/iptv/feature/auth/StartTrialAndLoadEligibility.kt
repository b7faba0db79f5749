/*
 * Starts a trial, shows any failure message, then clears the loading flag and re-queries trial
 * eligibility whatever the outcome.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.provisioning.SessionRepository

internal suspend fun startTrialAndLoadEligibility(
    sessionRepository: SessionRepository,
    errorState: MutableState<String>,
    trialLoadingState: MutableState<Boolean>,
    trialEligibleState: MutableState<Boolean>,
) {
    val trialResult = sessionRepository.startTrial()
    trialResult.exceptionOrNull()?.let { error ->
        errorState.value = error.message ?: "Não foi possível iniciar o teste."
    }
    trialLoadingState.value = false
    // Eligibility is read after the attempt, so it can reflect the trial just started.
    trialEligibleState.value = sessionRepository.trialEligible()
}
