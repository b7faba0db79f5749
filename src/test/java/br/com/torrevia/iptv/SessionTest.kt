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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    // Starts the app's session from a cached state while the backend cannot be reached.
    private fun bootstrapOffline(expiresAt: String, trialExpiresAt: String = ""): SessionUiState {
        val unreachable = MockWebServer().apply { start(); shutdown() }
        NetworkFactory.baseUrl = unreachable.url("/").toString()
        val app = ApplicationProvider.getApplicationContext<TorreViaApp>()
        val store = SecureSessionStore(app)
        val state = ClientState(
            isTrial = trialExpiresAt.isNotBlank(), trialExpiresAt = trialExpiresAt, clientId = 1, active = true,
            customerName = "ana", expiresAt = expiresAt, provisioning = IptvProvisioning(), banners = emptyList(),
            stateHash = "h", lastValidatedAt = System.currentTimeMillis(),
        )
        store.save(StoredSession("token", state))
        val http = NetworkFactory.okHttp()
        val repository = SessionRepository(NetworkFactory.api(http), store, "device", app, http)
        runBlocking { repository.bootstrap() }
        return repository.uiState.value
    }

    @Test
    fun theOfflineCacheServesOnlyAnUnexpiredPaidSubscription() {
        assertTrue((bootstrapOffline(expiresAt = day(1)) as SessionUiState.Ready).offline)
        assertEquals(SessionUiState.LoggedOut, bootstrapOffline(expiresAt = day(-1)))
        // A trial is never served offline.
        assertEquals(SessionUiState.LoggedOut, bootstrapOffline(expiresAt = day(1), trialExpiresAt = "${day(1)}T10:00:00Z"))
    }
}
