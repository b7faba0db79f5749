package br.com.torrevia.iptv.data.catalog

import android.content.SharedPreferences
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository @Inject constructor(
    private val xtream: XtreamCatalogClient,
    private val prefs: SharedPreferences,
) {
    private val _syncState = MutableStateFlow(CatalogSyncState())

    private val _catalogRevision = MutableStateFlow(0L)

    private val syncMutex = Mutex()

    @Volatile
    private var syncedProvisioningVersion: Long = -1L

    suspend fun runInitialSync(p: IptvProvisioning): Result<Unit> {
        if (!p.isXtreamReady) {
            val msg = "Seu acesso ainda não está pronto. Tente novamente mais tarde."
            _syncState.value = CatalogSyncState(loading = false, progress = 0, message = "", error = msg)
            return Result.failure(IllegalStateException(msg))
        }
        return runCatching {
            // Runs are serialized, so two callers never sync or write prefs at once.
            syncMutex.withLock {
                // When a catalog already exists, the network sync is skipped, but the version,
                // fingerprints and revision below are still refreshed.
                if (!hasInitialCatalog(p)) {
                    _syncState.value = CatalogSyncState(
                        loading = true,
                        progress = 6,
                        message = "Preparando seus canais, filmes e séries...",
                    )
                    xtream.syncAll(p) { percent, label ->
                        _syncState.value = CatalogSyncState(loading = true, progress = percent, message = label)
                    }
                }
                syncedProvisioningVersion = p.version
                val fingerprint = provisioningFingerprint(p)
                prefs.edit()
                    .putLong("catalog_provisioning_version", p.version)
                    .putString("catalog_provisioning_fingerprint", fingerprint)
                    .putString("catalog_complete_sync_fingerprint", fingerprint)
                    .putLong("catalog_last_sync_at", System.currentTimeMillis())
                    .putBoolean("provider_order_v1", true)
                    .apply()
                clearBoundedRamCaches()
                // Bumped on every successful run, even without a download, so observers reload.
                _catalogRevision.value++
                _syncState.value = CatalogSyncState(loading = false, progress = 100, message = "Conteúdo carregado")
            }
        }.onFailure { e ->
            if (e is CancellationException) {
                _syncState.value = CatalogSyncState(loading = false, message = "", progress = _syncState.value.progress)
                // runCatching also catches cancellation, so it is rethrown here to let the
                // coroutine stop. The error stays empty and the last progress is kept.
                throw e
            }
            _syncState.value = CatalogSyncState(
                loading = false,
                message = "",
                progress = _syncState.value.progress.coerceAtLeast(8),
                error = CatalogLoadMessages.failure("", e),
            )
        }
    }

    companion object
}
