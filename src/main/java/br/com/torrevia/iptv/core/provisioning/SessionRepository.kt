/*
 * Keeps the app's signed-in session and publishes its status as SessionUiState through uiState.
 * bootstrap loads a saved token and ClientState from SecureSessionStore, may show it offline at
 * once, then checks it with a silent refresh. Login, trial start and device-conflict resolution
 * all pass their response through consumeLoginResponse, which saves the session, sets the trial
 * deadline and marks the UI Ready. refresh, heartbeat, trialSignupUrl and startupBannerOnce reuse
 * the token held in stored. An access denial or HTTP 401/403 clears the session, while other
 * failures may fall back to an offline Ready state. The caller must invoke enforceTrialDeadline
 * itself to expire a running trial.
 */
package br.com.torrevia.iptv.core.provisioning

import android.content.Context
import android.os.Build
import android.os.SystemClock
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.TrialDuration
import br.com.torrevia.iptv.core.network.AppLoginResponse
import br.com.torrevia.iptv.core.network.StartupBannerDto
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.security.StoredSession
import br.com.torrevia.iptv.core.telemetry.NetworkProfile
import br.com.torrevia.iptv.core.telemetry.NetworkProfileResolver
import br.com.torrevia.iptv.core.telemetry.Telemetry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.HttpException

/**
 * http is only handed to the NetworkProfileResolver, and deviceId goes with the trial and login
 * calls.
 */
class SessionRepository(
    private val api: TorreViaApi,
    private val secureStore: SecureSessionStore,
    private val deviceId: String,
    private val appContext: Context,
    http: OkHttpClient
) {
    /**
     * Stays Booting until bootstrap, a login or a refresh replaces it.
     */
    private val _uiState = MutableStateFlow<SessionUiState>(SessionUiState.Booting)
    val uiState: StateFlow<SessionUiState> = _uiState.asStateFlow()
    /**
     * Default label, replaced only when a trial eligibility response comes back ok.
     */
    private val _trialDurationLabel = MutableStateFlow("3 dias")
    val trialDurationLabel: StateFlow<String> = _trialDurationLabel.asStateFlow()
    private val networkProfileResolver = NetworkProfileResolver(appContext, http)
    /**
     * Cached copy of the saved session, where null means nobody is signed in. Each successful
     * login or refresh writes secureStore first and then this field.
     */
    private var stored: StoredSession? = null
    // Prazo do teste em elapsedRealtime (relógio monotônico), recalculado
    // contra serverTime a cada login/refresh.
    private var trialDeadlineElapsed: Long? = null
    /**
     * False until some refresh response carries a full state. Until then refresh sends an empty
     * hash, so the server cannot answer with only "unchanged".
     */
    @Volatile private var receivedFullState = false
    /**
     * Set by the first startupBannerOnce call that finds a session.
     */
    private var startupBannerChecked = false

    /**
     * Turns the server's remaining trial time into a monotonic deadline, so changing the device
     * clock does not move it. For example, a trial ending 2 h after serverTime gives
     * elapsedRealtime() + 7,200,000. A past end time clamps to 0, and a parse failure also falls
     * back to "now", so either one expires at the next enforceTrialDeadline. A blank
     * trialExpiresAt clears the deadline.
     */
    private fun updateTrialDeadline(state: ClientState, serverTime: String) {
        trialDeadlineElapsed = if (state.trialExpiresAt.isBlank()) null else {
            runCatching {
                val rem = parseTrialTime(state.trialExpiresAt).time -
                    parseTrialTime(serverTime).time
                SystemClock.elapsedRealtime() + rem.coerceAtLeast(0L)
            }.getOrElse { SystemClock.elapsedRealtime() }
        }
    }

    // Marca o teste como expirado quando o prazo monotônico já passou.
    fun enforceTrialDeadline() {
        // Acts only when a deadline exists and has passed, and the UI shows an active Ready state.
        // It rewrites just the published state, not stored or secureStore, so a later refresh can
        // replace it. Once the state is inactive, repeat calls do nothing.
        val deadline = trialDeadlineElapsed ?: return
        if (SystemClock.elapsedRealtime() < deadline) return
        val current = _uiState.value as? SessionUiState.Ready ?: return
        val state = current.state ?: return
        if (!state.active) return
        _uiState.value = SessionUiState.Ready(state.copy(
            active = false,
            reason = "license_expired",
            message = "Seu teste grátis terminou. Escolha um plano para continuar."
        ))
    }

    suspend fun trialEligible(): Boolean = withContext(Dispatchers.IO) {
        // Teste sem conta exige identificação estável do aparelho
        // (ver DeviceIdentity); sem ela o teste não é oferecido.
        if (!DeviceIdentity.isStableForTrial(appContext)) return@withContext false
        // Any exception counts as not eligible. The label is updated from any ok response, even
        // one that says not eligible.
        runCatching {
            val response = api.trialEligibility(deviceId)
            if (response.ok) {
                _trialDurationLabel.value = TrialDuration.label(response.trialPolicy.durationHours)
            }
            response.ok && response.eligible
        }.getOrDefault(false)
    }

    /**
     * Unlike login, a failure here leaves uiState as it was. On success consumeLoginResponse
     * publishes Ready.
     */
    suspend fun startTrial(): Result<ClientState> = withContext(Dispatchers.IO) {
        runCatching {
            // Nunca crie teste com identidade instável.
            if (!DeviceIdentity.isStableForTrial(appContext)) {
                error("Este aparelho não fornece uma identificação estável para o teste. Entre com uma conta.")
            }
            val response = api.startTrial(
                deviceId,
                "1.4.21",
                1104982,
                Build.MODEL.orEmpty(),
                Build.MANUFACTURER.orEmpty(),
                Build.VERSION.RELEASE.orEmpty()
            )
            consumeLoginResponse(response)
        }
    }

    // Obtém junto ao backend o link de cadastro para a sessão atual.
    suspend fun trialSignupUrl(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Needs a session from bootstrap or a login, and a blank URL is treated as a failure.
            val current = stored ?: error("Entre novamente para continuar.")
            val response = api.trialSignup("Bearer ${current.token}")
            if (!response.ok || response.url.isBlank()) error(response.message.ifBlank { "Não foi possível abrir o cadastro." })
            response.url
        }
    }

    suspend fun bootstrap() {
        // With nothing saved, the UI goes to LoggedOut and no network call is made.
        val persisted = withContext(Dispatchers.IO) { secureStore.load() } ?: run {
            _uiState.value = SessionUiState.LoggedOut
            return
        }
        stored = persisted
        // Shows the cached state offline straight away. The silent refresh below then replaces it,
        // or settles Booting when the cache was not eligible.
        if (isOfflineEligible(persisted.state)) {
            _uiState.value = SessionUiState.Ready(persisted.state, offline = true)
        }
        refresh(silent = true)
    }

    suspend fun requestPasswordRecovery(email: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val response = try {
                // The email is trimmed and lowercased before sending.
                api.requestPasswordRecovery(email.trim().lowercase())
            } catch (e: HttpException) {
                // The HTTP error body is read as JSON for a "message" field. An unreadable body
                // gives "", and then the generic text is used.
                val backendMessage = runCatching { JSONObject(e.response()?.errorBody()?.string().orEmpty()).optString("message") }.getOrDefault("")
                error(backendMessage.ifBlank { "Não foi possível solicitar o link agora. Tente novamente mais tarde." })
            }
            if (!response.ok) error(response.message.ifBlank { "Não foi possível solicitar o link agora." })
            response.message.ifBlank { "Se este e-mail estiver cadastrado, você receberá um link para redefinir a senha." }
        }
    }

    suspend fun login(username: String, password: String): Result<ClientState> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.login(
                username.trim(),
                password,
                deviceId,
                "1.4.21",
                1104982,
                Build.MODEL.orEmpty(),
                Build.MANUFACTURER.orEmpty(),
                Build.VERSION.RELEASE.orEmpty()
            )
            // A device_limit refusal becomes DeviceLimitException carrying the challenge and
            // device list. maxDevices is clamped to at least 1. The caller passes the challenge on
            // to resolveDeviceConflict.
            if (!response.ok && response.reason == "device_limit") {
                throw DeviceLimitException(
                    response.deviceChallenge,
                    response.devices,
                    response.maxDevices.coerceAtLeast(1),
                    response.incomingDeviceLabel,
                    response.message.ifBlank { "O limite de dispositivos foi atingido." }
                )
            }
            consumeLoginResponse(response)
        }.onFailure {
            // Other failures drop to LoggedOut only when no Ready state is on screen, so a failed
            // re-login does not hide a working session.
            if (it !is DeviceLimitException && _uiState.value !is SessionUiState.Ready) {
                _uiState.value = SessionUiState.LoggedOut
            }
        }
    }

    suspend fun resolveDeviceConflict(challenge: String, removeDeviceId: String): Result<ClientState> = withContext(Dispatchers.IO) {
        runCatching {
            consumeLoginResponse(api.appDeviceSwitch(challenge, removeDeviceId))
        }.onFailure {
            if (_uiState.value !is SessionUiState.Ready) _uiState.value = SessionUiState.LoggedOut
        }
    }

    /**
     * Rejects a response that is not ok or lacks a token or state. An inactive response is
     * accepted only for license_expired or awaiting_credential, so those screens can show with a
     * usable session. The order is deadline, then secureStore, then stored, then the UI. Thrown
     * errors surface through the caller's runCatching.
     */
    private fun consumeLoginResponse(response: AppLoginResponse): ClientState {
        val token = response.token
        val apiState = response.state
        if (!response.ok || token.isNullOrBlank() || apiState == null) {
            error(response.message.ifBlank { "Não foi possível entrar." })
        }
        val allowedStates = setOf("license_expired", "awaiting_credential")
        if (!response.active && response.reason !in allowedStates) {
            error(response.message.ifBlank { "Acesso indisponível." })
        }
        val state = apiState.toDomain(response.stateHash)
        updateTrialDeadline(state, response.serverTime)
        val session = StoredSession(token, state)
        secureStore.save(session)
        stored = session
        _uiState.value = SessionUiState.Ready(state, offline = false)
        return state
    }

    suspend fun refresh(silent: Boolean = false): Result<ClientState> = withContext(Dispatchers.IO) {
        // Takes the session from memory, or else from the store. With neither, it returns a
        // failure and leaves uiState unchanged.
        val current = stored ?: secureStore.load() ?: return@withContext Result.failure(IllegalStateException("Sem sessão"))
        stored = current
        runCatching {
            val api = api.state("Bearer ${current.token}", if (receivedFullState) current.state.stateHash else "")
            if (!api.ok) throw AccessDenied(api.message.ifBlank { "Acesso indisponível." })
            val allowedStates = setOf("license_expired", "awaiting_credential")
            if (!api.active && api.reason !in allowedStates) {
                throw AccessDenied(api.message.ifBlank { "Acesso indisponível." })
            }
            // Uses the full server state when one was sent and it changed or access is inactive.
            // Otherwise it patches the cached state and stamps lastValidatedAt with the current
            // time, which restarts the offline grace window checked by isOfflineEligible. A blank
            // hash from the server keeps the old one.
            val updated = if (api.state != null && (api.changed || !api.active)) {
                api.state.toDomain(api.stateHash)
            } else {
                current.state.copy(
                    active = api.active,
                    reason = api.reason,
                    message = api.message,
                    lastValidatedAt = System.currentTimeMillis(),
                    stateHash = api.stateHash.ifBlank { current.state.stateHash }
                )
            }
            if (api.state != null) receivedFullState = true
            updateTrialDeadline(updated, api.serverTime)
            val session = current.copy(state = updated)
            secureStore.save(session)
            stored = session
            if (silent) {
                val currentReady = _uiState.value as? SessionUiState.Ready
                // offline != false is also true when the UI is not Ready at all. For example, the
                // offline Ready state from bootstrap is always replaced here with offline = false.
                val changedVisibleState =
                    currentReady?.offline != false ||
                        api.changed ||
                        !updated.active ||
                        updated.active != currentReady?.state?.active ||
                        updated.reason != currentReady?.state?.reason ||
                        updated.message != currentReady?.state?.message

                // Atualização silenciosa não republica o mesmo estado visível.
                if (changedVisibleState) _uiState.value = SessionUiState.Ready(updated, offline = false)
            } else {
                _uiState.value = SessionUiState.Ready(updated, offline = false)
            }
            updated
        }.onFailure { error ->
            if (error is CancellationException) throw error
            if (error is AccessDenied) {
                endSession("Este acesso foi alterado ou encerrado no portal. Entre novamente.")
                return@onFailure
            }
            if ((error as? HttpException)?.code() in listOf(401, 403)) {
                endSession("Este acesso foi alterado ou encerrado no portal. Entre novamente.")
                return@onFailure
            }
            // For other errors the session stays saved. The UI shows the cached state offline if
            // it is eligible. A non-silent refresh shows Blocked. A silent one shows LoggedOut
            // only when nothing Ready is displayed, and otherwise leaves the current Ready as it
            // is.
            if (isOfflineEligible(current.state)) {
                _uiState.value = SessionUiState.Ready(current.state, offline = true)
            } else if (!silent) {
                _uiState.value = SessionUiState.Blocked("Não foi possível validar sua assinatura.")
            } else if (_uiState.value !is SessionUiState.Ready) {
                _uiState.value = SessionUiState.LoggedOut
            }
        }
    }

    suspend fun heartbeat(screen: String, contentType: String = "", contentTitle: String = "", playerState: String = "") {
        // Does nothing without a session. A resolver failure falls back to an empty
        // NetworkProfile, so the heartbeat is still sent.
        val session = stored ?: return
        val locationEnabled = Telemetry.locationConsent(appContext)
        val profile = runCatching { networkProfileResolver.resolve() }.getOrDefault(NetworkProfile())
        // Location fields are sent only with consent. Public IP, ISP, org and ASN are always sent.
        try {
            val response = api.heartbeat(
                "Bearer ${session.token}",
                screen,
                contentType,
                contentTitle,
                playerState,
                "1.4.21",
                1104982,
                Build.MODEL.orEmpty(),
                Build.MANUFACTURER.orEmpty(),
                Build.VERSION.RELEASE.orEmpty(),
                Telemetry.networkType(appContext),
                if (locationEnabled) "1" else "0",
                profile.publicIp,
                if (locationEnabled) profile.city else "",
                if (locationEnabled) profile.region else "",
                if (locationEnabled) profile.country else "",
                if (locationEnabled) profile.countryCode else "",
                if (locationEnabled) profile.latitude else "",
                if (locationEnabled) profile.longitude else "",
                if (locationEnabled) profile.timezone else "",
                profile.isp,
                profile.org,
                profile.asn
            )
            if (!response.ok) throw AccessDenied(response.message.ifBlank { "Acesso encerrado." })
            // Queued telemetry is sent only after an ok heartbeat.
            flushTelemetry(session)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Any other error is dropped, and the session stays.
            if (error is AccessDenied || (error as? HttpException)?.code() in listOf(401, 403)) {
                endSession("Este dispositivo ou usuário foi desvinculado no portal. Entre novamente.")
            }
        }
    }

    private suspend fun flushTelemetry(session: StoredSession) {
        // Sends at most 40 events per heartbeat. If the call fails or is not ok, the batch is put
        // back for a later attempt.
        val batch = Telemetry.takeBatch(40)
        if (batch.isEmpty()) return
        val ok = runCatching {
            api.telemetryEvents(
                "Bearer ${session.token}",
                "1.4.21",
                1104982,
                Telemetry.toJson(batch)
            ).ok
        }.getOrDefault(false)
        if (!ok) Telemetry.restore(batch)
    }

    // Consultado uma vez por instância; falha ou timeout devolvem null.
    suspend fun startupBannerOnce(): StartupBannerDto? {
        // The flag is set only once a session exists, so a call made before login does not use up
        // the single check.
        if (startupBannerChecked) return null
        val session = stored ?: return null
        startupBannerChecked = true
        // 5000 ms limit: a timeout gives null just like a failed or not-ok response.
        return withTimeoutOrNull(5000) {
            runCatching {
                api.startupBanner("Bearer ${session.token}").takeIf { it.ok }?.banner
            }.getOrNull()
        }
    }

    fun token(): String? = stored?.token

    fun currentState(): ClientState? = stored?.state

    /**
     * Ends at LoggedOut, while endSession clears the same data but shows Blocked with its message.
     */
    fun logout() {
        stored = null
        secureStore.clear()
        _uiState.value = SessionUiState.LoggedOut
    }

    private fun endSession(message: String) {
        stored = null
        secureStore.clear()
        _uiState.value = SessionUiState.Blocked(message)
    }

    private fun isOfflineEligible(state: ClientState): Boolean {
        if (!state.active) return false
        // Teste grátis é 100% online: nunca honre o cache offline dele.
        if (state.trialExpiresAt.isNotBlank()) return false
        // offlineGraceSeconds is in seconds. With 86,400 and the last validation 25 h ago,
        // 90,000,000 ms is greater than 86,400,000 ms, so the cache is refused.
        if (System.currentTimeMillis() - state.lastValidatedAt > state.offlineGraceSeconds * 1_000L) return false
        if (state.expiresAt.isNotBlank()) {
            // Expirado só quando a data de validade é anterior ao dia de hoje.
            val expired = runCatching {
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
                val date = format.parse(state.expiresAt)
                // Today is reduced to midnight by formatting and reparsing it, so an expiresAt
                // equal to today still counts as valid. A date that cannot be parsed is treated as
                // not expired.
                if (date == null) false else date.before(format.parse(format.format(Date())))
            }.getOrDefault(false)
            if (expired) return false
        }
        return true
    }
}
