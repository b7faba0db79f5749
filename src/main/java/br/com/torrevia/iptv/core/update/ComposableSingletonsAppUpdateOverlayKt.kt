/*
 * Holds one shared composable lambda that draws a bold, size-13 button label; its Boolean argument
 * is ignored, so the label never changes.
 */
package br.com.torrevia.iptv.core.update

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import br.com.torrevia.iptv.ui.components.UltraText

internal object ComposableSingletonsAppUpdateOverlayKt {
  // Label content of the "remind me later" button
  internal val `lambda$1262846256`: @Composable BoxScope.(Boolean) -> Unit = { _ ->
    UltraText(text = "LEMBRAR DEPOIS", size = 13, bold = true)
  }

}
