/*
 * Builds the app's shared services: network, session and update objects live for the whole
 * process, while per-account data is rebuilt whenever the active account scope changes.
 * accountData() caches a database, a catalog repository and a lazily built football repository for
 * the current scope, and replaces them when the scope differs. The player manager follows the same
 * scope and is released and recreated on a change. The "IfInitialized" functions return existing
 * objects without creating any.
 */
package br.com.torrevia.iptv

import android.app.Application

import br.com.torrevia.iptv.core.catalog.ProviderAccountScope
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.DeviceIdentity
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.update.AppUpdateManager
import br.com.torrevia.iptv.data.account.AccountRepository
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.data.catalog.XtreamCatalogClient
import br.com.torrevia.iptv.data.f1.F1Repository
import br.com.torrevia.iptv.data.football.FootballRepository

import java.security.MessageDigest

import kotlin.Lazy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppContainer(private val app: Application) {
    /**
     * Everything opened for one account scope; file and preference names include the scope, so
     * different scopes use different files.
     */
    private data class AccountData(
        val scope: String,
        val database: TorreViaDatabase,
        val catalog: CatalogRepository,
        val football: Lazy<FootballRepository>,
    )

    private val http by lazy { NetworkFactory.okHttp() }
    private val api by lazy { NetworkFactory.api(http) }
    val f1Repository by lazy { F1Repository(app) { sessionRepository.token() } }
    val screenState = ScreenStateStore()
    val sessionRepository by lazy { SessionRepository(api, SecureSessionStore(app), DeviceIdentity.id(app), app, http) }
    val appUpdateManager by lazy { AppUpdateManager(app, api, http) { sessionRepository.token() } }
    @Volatile private var accountData: AccountData? = null
    private val accountDataLock = Any()
    @Volatile private var playerManagerInstance: PlayerManager? = null
    private val playerManagerLock = Any()
    @Volatile private var playerAccountScope = ""
    val adultAccessManager by lazy { AdultAccessManager(app) }
    val accountRepository by lazy { AccountRepository(api) { sessionRepository.token() } }

    /**
     * A ready state with clientId above zero decides the scope; otherwise the token's SHA-256
     * becomes 64 lowercase hex digits after "session_". With no token it throws, and callers that
     * only need a yes/no answer catch this.
     */
    private fun currentAccountScope(): String {
        val readyState = sessionRepository.currentState()
        if (readyState != null && readyState.clientId > 0) {
            return ProviderAccountScope.key(
                clientId = readyState.clientId,
                provider = readyState.providerKey,
                server = readyState.provisioning.server,
            )
        }
        val token = sessionRepository.token() ?: error("Sessão indisponível para abrir dados locais.")
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
        return "session_" + digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * The lock stops two callers from opening two databases for one scope; a cached entry with a
     * matching scope is returned unchanged.
     */
    private fun accountData(): AccountData = synchronized(accountDataLock) {
        val scope = currentAccountScope()
        val previous = accountData
        previous?.takeIf { it.scope == scope }?.let { return it }

        val database = TorreViaDatabase.create(app, "torrevia-$scope.db")
        // Gives out the token only while the active scope still equals this one, so repositories
        // kept from an old account get null after a switch; a failed scope lookup also yields
        // null.
        val accountTokenProvider: () -> String? = {
            sessionRepository.token()?.takeIf {
                runCatching { currentAccountScope() == scope }.getOrDefault(false)
            }
        }
        val xtreamCatalog = XtreamCatalogClient(app, http, database)
        val metadata = app.getSharedPreferences("torrevia_catalog_meta_$scope", Application.MODE_PRIVATE)
        val catalogRepo = CatalogRepository(database, xtreamCatalog, metadata, api) {
            accountTokenProvider()
        }
        val footballData = lazy {
            FootballRepository(
                api = api,
                fastApi = NetworkFactory.footballApi(http),
                catalog = catalogRepo,
                prefs = app.getSharedPreferences("torrevia_football_cache_$scope", Application.MODE_PRIVATE),
                bearerTokenProvider = accountTokenProvider,
                cacheScopeProvider = { scope },
            )
        }
        // The replacement is published first so later calls see it at once; anyone still holding
        // the old database keeps it until the delayed close.
        AccountData(scope, database, catalogRepo, footballData).also { replacement ->
            accountData = replacement
            // The previous account's database is closed after a grace period.
            if (previous != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    delay(5000)
                    previous.database.close()
                }
            }
        }
    }

    /**
     * Each read may swap in another account's database if the scope changed.
     */
    private val database: TorreViaDatabase get() = accountData().database

    val playerManager: PlayerManager
        get() = synchronized(playerManagerLock) {
            val scope = currentAccountScope()
            if (playerAccountScope != scope) {
                playerManagerInstance?.release()
                playerManagerInstance = null
                playerAccountScope = scope
            }
            playerManagerInstance ?: PlayerManager(app, database.progressDao()).also { playerManagerInstance = it }
        }
    /**
     * Reads without the lock and returns null when the scope differs or cannot be determined.
     */
    fun playerManagerIfInitialized(): PlayerManager? =
        playerManagerInstance.takeIf { runCatching { playerAccountScope == currentAccountScope() }.getOrDefault(false) }

    /**
     * Stops the player whatever scope it belongs to, without releasing it.
     */
    fun stopPlayerIfInitialized() {
        playerManagerInstance?.stop()
    }

    fun releasePlayerIfInitialized() {
        synchronized(playerManagerLock) {
            val player = playerManagerInstance ?: return
            // The reference is cleared even if release throws; playerAccountScope is kept, so the
            // next playerManager read builds a fresh instance for the same scope.
            try {
                player.release()
            } finally {
                playerManagerInstance = null
            }
        }
    }

    val catalogRepository: CatalogRepository get() = accountData().catalog
    val footballRepository: FootballRepository get() = accountData().football.value

    /**
     * Creates nothing: returns null when no account data exists, the scope moved on or can't be
     * read, or the football lazy is still unbuilt.
     */
    fun footballRepositoryIfInitialized(): FootballRepository? {
        val data = accountData ?: return null
        if (runCatching { currentAccountScope() != data.scope }.getOrDefault(true)) return null
        return if (data.football.isInitialized()) data.football.value else null
    }
}
