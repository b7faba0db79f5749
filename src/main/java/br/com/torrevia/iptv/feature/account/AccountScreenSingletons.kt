package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// Conteúdo do item exibido quando a rede de indicações está vazia.
internal val EmptyReferralsItem: @Composable LazyItemScope.() -> Unit = {
    UltraText("Sua rede ainda está vazia. Compartilhe o QR Code de indicação.", color = UltraColors.muted, fontSize = 12)
}
