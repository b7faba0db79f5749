/*
 * Holds two reusable composable content blocks for the history screen, each typed as a BoxScope
 * extension taking a Boolean that neither block reads. One shows a muted empty-history message,
 * the other a bold red centered clear-history label; callers reach them only through the internal
 * getters.
 */
package br.com.torrevia.iptv.feature.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// Shared contents for the history screen's focusable boxes.
object HistoryScreenComposableSingletons {
    /**
     * The Boolean argument is ignored, so the message renders the same for any value.
     */
    private val lambda734934223: @Composable BoxScope.(Boolean) -> Unit = {
        UltraText(
            text = "Nenhum conteúdo assistido ainda.",
            fontSize = 14,
            color = UltraColors.muted
        )
    }
    internal val lambda734934223Getter get() = lambda734934223
    /**
     * The full-size Box centers the label within whatever space the caller's box provides.
     */
    private val _lambda1376402447: @Composable BoxScope.(Boolean) -> Unit = {
           Box(
               modifier = Modifier.fillMaxSize(),
               contentAlignment = Alignment.Center
           ) {
               UltraText(
                   text = "LIMPAR HISTÓRICO",
                   fontSize = 10,
                   color = UltraColors.red,
                   bold = true
               )
           }
       }
    /**
     * The object holds a single instance of the block, so every read of this getter returns the
     * same lambda.
     */
    internal val lambda1376402447 get() = _lambda1376402447

}
