/*
 * Animates the synopsis scroll 180 pixels down, stopping at maxValue.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.ScrollState

suspend fun scrollSynopsisDown(scroll: ScrollState) {
    scroll.animateScrollTo((scroll.value + 180).coerceAtMost(scroll.maxValue))
}
