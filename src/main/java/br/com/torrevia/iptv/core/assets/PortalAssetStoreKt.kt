package br.com.torrevia.iptv.core.assets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolve um model de imagem a partir de uma URL da apresentacao.
 *
 * - URL do portal e baixada para o cache local e servida a partir do arquivo. Enquanto baixa,
 *   este composable mantem a URL original.
 * - Qualquer outra URL e servida direto da rede.
 */
@Composable
fun rememberPortalAssetModel(url: String): Any? {
    val context = LocalContext.current.applicationContext
    // Capa ja em cache local? Entrega o arquivo imediatamente (sem reacender a URL remota).
    val model = remember(url) { mutableStateOf<Any?>(PortalAssetStore.modelIfReady(context, url)) }
    // Keyed on url, so a new url cancels the pending lookup and starts again.
    LaunchedEffect(url) {
        when {
            // A blank URL gives no model at all.
            url.isBlank() -> model.value = null
            !PortalAssetStore.isPortalAsset(url) -> model.value = url
            else -> {
                // Usa o arquivo local ou baixa para o cache; se falhar, fica com a URL original.
                val local = withContext(Dispatchers.IO) {
                    PortalAssetStore.localFile(context, url) ?: PortalAssetStore.ensureLocal(context, url)
                }
                // Null from both lookups keeps the remote URL, so the image is still served from
                // the network.
                model.value = local ?: url
            }
        }
    }
    return model.value
}
