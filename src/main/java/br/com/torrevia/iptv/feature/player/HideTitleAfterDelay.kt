/*
 * Hides the title-only overlay after 3.5 seconds, unless it is already hidden or full controls are
 * showing.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideTitleAfterDelay(
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>
) {
    if (!titleOnlyVisible.value || controlsVisible.value) return
    delay(3500)
    titleOnlyVisible.value = false
}
