/*
 * IOException marking an interrupted connection, with its underlying cause kept.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

internal class CatalogConnectionFailure(cause: Throwable) :
    IOException("Conexão interrompida", cause)
