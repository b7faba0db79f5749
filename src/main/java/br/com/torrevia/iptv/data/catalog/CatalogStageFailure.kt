/*
 * IOException whose message CatalogLoadMessages builds from the type and cause.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

class CatalogStageFailure(
    type: String,
    cause: Throwable
) : IOException(CatalogLoadMessages.failure(type, cause), cause)
