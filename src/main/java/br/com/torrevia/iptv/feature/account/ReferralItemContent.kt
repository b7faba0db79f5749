/*
 * Renders the referral row at a given lazy-list index inside a TvFocusableBox that fills the width
 * and stays enabled.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.core.network.ReferralNetworkRowDto
import br.com.torrevia.iptv.ui.components.TvFocusableBox

internal class ReferralItemContent(private val items: List<ReferralNetworkRowDto>) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the lazy list must be sized from this same list.
        val row = items[index]
        // The remembered empty click lambda keeps one instance across recompositions, and the row
        // itself does nothing on click.
        TvFocusableBox(remember { {} }, modifier = Modifier.fillMaxWidth(), focusedScale = 1f, enabled = true) { _ -> ReferralRow(row) }
    }
}
