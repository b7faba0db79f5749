/*
 * Holds one shared composable box content that ignores its Boolean argument and shows a small
 * muted message that no favorites are saved.
 */
package br.com.torrevia.iptv.feature.favorites

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

internal object ComposableSingletonsFavoritesScreenKt {
    val `lambda$_2000181499`: @Composable BoxScope.(Boolean) -> Unit = { _ ->
        UltraText("Nenhum favorito salvo.", color = UltraColors.muted, fontSize = 13)
    }
}
