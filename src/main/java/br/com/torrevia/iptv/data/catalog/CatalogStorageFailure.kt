/*
 * Wraps errors from creating, opening or writing the local catalog file.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

class CatalogStorageFailure(cause: Throwable) :
    IOException("Não foi possível salvar o conteúdo", cause)
