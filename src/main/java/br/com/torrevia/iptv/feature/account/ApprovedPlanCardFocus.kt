/*
 * Writes the latest focus flag into the shared state, replacing any earlier value.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState

internal fun applyApprovedPlanCardFocus(focused: MutableState<Boolean>, hasFocus: Boolean) {
    focused.value = hasFocus
}
