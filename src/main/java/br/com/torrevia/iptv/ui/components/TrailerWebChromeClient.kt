/*
 * Watches the WebView's JavaScript console. A message starting with TORREVIA_TRAILER_ERROR: sets a
 * Portuguese error saying YouTube blocks playing this trailer here.
 */
package br.com.torrevia.iptv.ui.components

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import androidx.compose.runtime.MutableState

class TrailerWebChromeClient(
    private val error: MutableState<String?>,
) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val message = consoleMessage.message()
        if (message.startsWith("TORREVIA_TRAILER_ERROR:")) {
            error.value = "O YouTube não permite reproduzir este trailer aqui. Você pode abri-lo no YouTube."
        }
        // Returning true marks every console message as handled.
        return true
    }
}
