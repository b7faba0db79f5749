package br.com.torrevia.iptv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.ui.components.UltraText

/**
 * Loading content shown inside a focusable box while the football screen loads.
 */
internal object ComposableSingletonsMainActivityKt {
    /**
     * The Boolean argument is ignored; the same loading text shows whatever its value.
     */
    val lambda_1267390992: @Composable BoxScope.(Boolean) -> Unit = { _ ->
        UltraText("Carregando Futebol...", Modifier.padding(16.dp))
    }
}
