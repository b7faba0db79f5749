/*
 * Loads the Xtream catalog in three fixed stages, live, movie then series, each fetched and staged
 * by client.stageType while onProgress receives a rising percentage and message. The staged
 * results are published together only after all three succeed. Any failure clears the staging rows
 * for every type and rethrows the original error.
 */
package br.com.torrevia.iptv.data.catalog

import androidx.room.withTransaction
import kotlin.coroutines.cancellation.CancellationException

import br.com.torrevia.iptv.core.model.IptvProvisioning

internal suspend fun syncCatalogStages(
    provisioning: IptvProvisioning,
    onProgress: suspend (Int, String) -> Unit,
    client: XtreamCatalogClient,
) {
    // Checked before the try, so incomplete provisioning throws IllegalArgumentException with no
    // progress report and no cleanup.
    require(provisioning.isXtreamReady) { "Provisionamento Xtream incompleto" }
    val typeWrites = ArrayList<XtreamCatalogClient.StagedCatalogType>(3)
    try {
        onProgress(10, "Carregando categorias de TV...")
        // Every inner status message from this stage reports the same fixed percentage, here 22,
        // between the stage's start and end values.
        val live = client.stageType(
            provisioning = provisioning,
            typeKey = "live",
            categoryAction = "get_live_categories",
            streamAction = "get_live_streams",
            onProgress = { status -> onProgress(22, status) },
        )
        typeWrites.add(live)
        onProgress(34, "Canais ao vivo recebidos")

        onProgress(40, "Carregando categorias de filmes...")
        val movies = client.stageType(
            provisioning = provisioning,
            typeKey = "movie",
            categoryAction = "get_vod_categories",
            streamAction = "get_vod_streams",
            onProgress = { status -> onProgress(53, status) },
        )
        typeWrites.add(movies)
        onProgress(67, "Filmes recebidos")

        onProgress(72, "Carregando categorias de séries...")
        val series = client.stageType(
            provisioning = provisioning,
            typeKey = "series",
            categoryAction = "get_series_categories",
            streamAction = "get_series",
            onProgress = { status -> onProgress(83, status) },
        )
        typeWrites.add(series)
        onProgress(95, "Séries recebidas")

        onProgress(98, "Publicando catálogo local...")
        // One transaction, so the three types are published together or not at all.
        client.db.withTransaction { client.publishStaged(typeWrites) }
        onProgress(100, "Conteúdo carregado")
    } catch (err: Throwable) {
        // Drop partially staged rows before rethrowing.
        listOf("live", "movie", "series").forEach { key ->
            runCatching { client.db.catalogDao().clearType("__sync_$key") }
        }
        // Reached after each clearType has run inside runCatching, so a failing clear neither
        // stops the others nor replaces err.
        if (err is CancellationException) throw err
        throw err
    }
}
