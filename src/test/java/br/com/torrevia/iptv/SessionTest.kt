/*
 * Exercises SessionRepository against the backend that the StandIns rule exposes. It covers
 * offline start from a cached session, login and restore until logout, the device limit, the
 * heartbeat and one-time banner, and the trial and password recovery calls. Each repository gets a
 * fresh OkHttp client and a SecureSessionStore on the same application context, so a session saved
 * by one is what the next one bootstraps from. bootstrapOffline instead points NetworkFactory's
 * global base URL at a closed port before bootstrapping.
 */
package br.com.torrevia.iptv

import androidx.test.core.app.ApplicationProvider
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.security.StoredSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import br.com.torrevia.iptv.core.provisioning.DeviceLimitException
import br.com.torrevia.iptv.core.telemetry.Telemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * StandIns is the only rule here, and the tests read and configure its backend directly.
     */
    @get:Rule
    val standIns = StandIns()

    private val app = ApplicationProvider.getApplicationContext<TorreViaApp>()

    /**
     * The device id defaults to one name; passing another creates a second device for the limit
     * test.
     */
    private fun repository(device: String = "tv-sala"): SessionRepository {
        val http = NetworkFactory.okHttp()
        return SessionRepository(NetworkFactory.api(http), SecureSessionStore(app), device, app, http)
    }

    /**
     * Gives today plus offset days as yyyy-MM-dd, counting 86 400 000 ms per day from the current
     * clock: day(1) is tomorrow and day(-1) is yesterday.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    // Starts the app's session from a cached state while the backend cannot be reached.
    private fun bootstrapOffline(expiresAt: String, trialExpiresAt: String = ""): SessionUiState {
        // Starting and then shutting down the server leaves an address where nothing listens, so
        // every backend call fails.
        val unreachable = MockWebServer().apply { start(); shutdown() }
        NetworkFactory.baseUrl = unreachable.url("/").toString()
        val store = SecureSessionStore(app)
        // The cached state is active and was validated just now; only the expiry and trial fields
        // change between calls.
        val state = ClientState(
            isTrial = trialExpiresAt.isNotBlank(), trialExpiresAt = trialExpiresAt, clientId = 1, active = true,
            customerName = "ana", expiresAt = expiresAt, provisioning = IptvProvisioning(), banners = emptyList(),
            stateHash = "h", lastValidatedAt = System.currentTimeMillis(),
        )
        // The session is saved before the repository is built, so bootstrap finds it as the cached
        // one.
        store.save(StoredSession("token", state))
        val repository = repository()
        runBlocking { repository.bootstrap() }
        return repository.uiState.value
    }

    @Test
    fun theOfflineCacheServesOnlyAnUnexpiredPaidSubscription() {
        // A paid subscription expiring tomorrow is served from the cache and flagged offline; one
        // that expired yesterday logs out.
        assertTrue((bootstrapOffline(expiresAt = day(1)) as SessionUiState.Ready).offline)
        assertEquals(SessionUiState.LoggedOut, bootstrapOffline(expiresAt = day(-1)))
        // A trial is never served offline.
        assertEquals(SessionUiState.LoggedOut, bootstrapOffline(expiresAt = day(1), trialExpiresAt = "${day(1)}T10:00:00Z"))
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndASavedSessionIsRestoredUntilLogout() = runBlocking {
        val first = repository()
        // The failure carries the server's own message, and the state stays logged out.
        assertEquals("Usuário ou senha inválidos.", first.login("ana", "errada").exceptionOrNull()?.message)
        assertEquals(SessionUiState.LoggedOut, first.uiState.value)
        first.login("ana", "segredo").getOrThrow()

        // A new repository over the same store restores the saved session without logging in
        // again, and its Ready state keeps the reason the server gave.
        val restarted = repository()
        restarted.bootstrap()
        assertEquals("license_expired", (restarted.uiState.value as SessionUiState.Ready).state.reason)
        // Logout clears what a later repository would restore, so the next bootstrap ends logged
        // out.
        restarted.logout()
        val afterLogout = repository()
        afterLogout.bootstrap()
        assertEquals(SessionUiState.LoggedOut, afterLogout.uiState.value)
    }

    @Test
    fun aDeviceOverTheLimitTakesTheSlotOfTheOneItRemovesWhoseSessionEnds() = runBlocking {
        // The backend allows one device, so the second login fails and lists the device already in
        // use.
        standIns.backend.maxDevices = 1
        val living = repository("tv-sala")
        living.login("ana", "segredo").getOrThrow()
        val bedroom = repository("tv-quarto")
        // The cast throws if the login did not fail with the device-limit error.
        val limit = bedroom.login("ana", "segredo").exceptionOrNull() as DeviceLimitException
        assertEquals(listOf("tv-sala"), limit.devices.map { it.deviceId })
        // A refused login leaves the second repository still booting.
        assertEquals(SessionUiState.Booting, bedroom.uiState.value)

        // Resolving with the challenge and the device to remove logs this one in. The removed
        // device's next refresh then finds its session blocked.
        bedroom.resolveDeviceConflict(limit.challenge, "tv-sala").getOrThrow()
        assertTrue(bedroom.uiState.value is SessionUiState.Ready)
        living.refresh()
        assertTrue(living.uiState.value is SessionUiState.Blocked)
    }

    @Test
    fun theHeartbeatCarriesTheTelemetryAndTheBannerIsShownOnce() = runBlocking {
        val session = repository()
        session.login("ana", "segredo").getOrThrow()
        // Telemetry's queue is process-wide, so older events are drained before the one this test
        // records.
        while (Telemetry.takeBatch(50).isNotEmpty()) {} // events of earlier tests in this process
        Telemetry.record("player_error", contentKey = "movie:heartbeat", errorCode = "teste")
        session.heartbeat("home")
        // The heartbeat reports the screen name and carries the queued telemetry to the backend.
        assertEquals(listOf("home"), standIns.backend.heartbeats)
        assertTrue(standIns.backend.telemetryEvents.any { it.optString("content_key") == "movie:heartbeat" })
        assertEquals("Novidades", session.startupBannerOnce()?.title)
        // A second call gives nothing, so the same repository shows the banner only once.
        assertNull(session.startupBannerOnce())
    }

    @Test
    fun theTrialIsRefusedAndRecoveryIsAskedForTheNormalisedAddress() = runBlocking {
        val session = repository()
        // The backend refuses the trial, so eligibility is false and starting one fails.
        assertFalse(session.trialEligible())
        assertTrue(session.startTrial().isFailure)
        // The reply names the address trimmed and lower-cased, the form in which recovery was
        // requested.
        assertEquals("Enviamos o link para ana@mail.com.", session.requestPasswordRecovery(" Ana@Mail.com ").getOrThrow())
    }
}
