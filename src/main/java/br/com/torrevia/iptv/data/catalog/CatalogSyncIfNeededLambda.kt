package br.com.torrevia.iptv.data.catalog

// Progress callback that ignores every update.
internal class CatalogSyncIfNeededLambda : suspend (Int, String) -> Unit {
    /**
     * Both arguments are discarded, so any progress value or message is accepted.
     */
    override suspend fun invoke(progress: Int, message: String) = Unit
}
