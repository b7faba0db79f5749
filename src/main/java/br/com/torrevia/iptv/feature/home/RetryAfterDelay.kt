package br.com.torrevia.iptv.feature.home

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// After the first or second failure, waits briefly and then copies the failure count into retry.
private suspend fun retryAfterDelay(
    failedAttempts: MutableIntState,
    retry: MutableIntState
) {
    // The count is re-read after the delay, so a change during the wait is what gets copied.
    val attempts = failedAttempts.intValue
    if (attempts in 1..2) {
        delay(1_400L)
        retry.intValue = failedAttempts.intValue
    }
}
