package br.com.torrevia.iptv.data.catalog

import android.app.Application
import android.content.Context
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    private val app: Application,
    private val session: SessionRepository,
    private val catalogDomainOrchestrator: CatalogDomainOrchestrator? = null,
) {
    private val db = TorreViaDatabase.get(app)
    private val xtream = XtreamCatalogClient(ApiClient.client)
    private val prefs = app.getSharedPreferences("torrevia_catalog", Context.MODE_PRIVATE)
    private val syncMutex = Mutex()
    private val _catalogRevision = MutableStateFlow(0L)
    @Volatile
    private var syncedProvisioningVersion = -1L
    suspend fun syncIfNeeded(p: IptvProvisioning, force: Boolean = false) {
        if (!p.isXtreamReady) return
        val syncedVersion = prefs.getLong("catalog_provisioning_version", -1L)
        val syncedFingerprint = prefs.getString("catalog_provisioning_fingerprint", "")
        val fingerprint = provisioningFingerprint(p)
        val lastSyncAt = prefs.getLong("catalog_last_sync_at", 0L)
        // Six hours is 21,600,000 ms; a missing timestamp reads as 0, so the catalog counts as
        // stale.
        val syncFresh = System.currentTimeMillis() - lastSyncAt < 6 * 60 * 60 * 1000L
        val completeFingerprint = prefs.getString("catalog_complete_sync_fingerprint", "")
        // Without a recorded complete sync, any stored live, movie or series row counts as a usable catalog.
        val completeCatalog = completeFingerprint == fingerprint ||
            (syncedVersion == p.version &&
                syncedFingerprint == fingerprint &&
                prefs.getLong("catalog_last_sync_at", 0L) > 0L &&
                (db.catalogDao().count("live") > 0 ||
                    db.catalogDao().count("movie") > 0 ||
                    db.catalogDao().count("series") > 0))
        val storedRanking = prefs.getBoolean("provider_order_v1", false)
        // Stored data is reused only when every check passes; force always skips this and resyncs.
        if (!force && storedRanking && syncedVersion == p.version && syncedFingerprint == fingerprint &&
            completeCatalog && syncFresh
        ) {
            prepareStoredClassification()
            return
        }
        // A caller that waited for the lock still runs its own full sync, since nothing is
        // rechecked here.
        syncMutex.withLock {
            xtream.syncAll(p) { stage, _ ->
                CatalogSyncStateStore.publish(stage)
            }
            syncedProvisioningVersion = p.version
            // Written only after syncAll returns; if it throws, nothing is recorded and the next
            // call syncs again.
            prefs.edit()
                .putLong("catalog_provisioning_version", p.version)
                .putString("catalog_provisioning_fingerprint", fingerprint)
                .putString("catalog_complete_sync_fingerprint", fingerprint)
                .putLong("catalog_last_sync_at", System.currentTimeMillis())
                .putBoolean("provider_order_v1", true)
                .apply()
            clearBoundedRamCaches()
            // Bumped after the caches are cleared, so observers reload against the new catalog.
            _catalogRevision.value += 1L
        }
    }

    private fun provisioningFingerprint(p: IptvProvisioning): String {
        val normalized = "${p.server.trim().lowercase(Locale.ROOT)}|${p.username.trim()}|${p.version}"
        return MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    companion object
}
