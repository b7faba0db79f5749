/*
 * IOException marking unreadable content, with an optional underlying cause.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

internal class CatalogFormatFailure(cause: Throwable? = null) :
    IOException("Não foi possível ler o conteúdo", cause)
