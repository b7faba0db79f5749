/*
 * Carries the HTTP status code of an unsuccessful catalog response.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

class CatalogServerFailure(val code: Int) : IOException("Conteúdo indisponível")
