/*
 * Animates the synopsis scroll 180 pixels up, stopping at zero.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.ScrollState

suspend fun scrollSynopsisUp(scroll: ScrollState) {
    scroll.animateScrollTo((scroll.value - 180).coerceAtLeast(0))
}
