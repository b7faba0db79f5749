/*
 * Hosts the whole app in one activity. It resolves the app container once, shows a plain text
 * error screen if that fails, and otherwise mounts the Compose root and hides the system bars.
 * Lifecycle callbacks pass resume events to the update manager, stop the player when the activity
 * really stops and release it when it finishes. TorreViaRoot collects the session and update
 * states, runs the background loops for bootstrap, trial deadline, silent refresh and update
 * checks, and picks the screen to show, with the update overlay drawn on top.
 */
package br.com.torrevia.iptv

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import br.com.torrevia.iptv.core.provisioning.SessionAccessGate
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.core.provisioning.sessionAccessGate
import br.com.torrevia.iptv.core.telemetry.Telemetry
import br.com.torrevia.iptv.core.update.AppUpdateOverlay
import br.com.torrevia.iptv.feature.auth.TrialSignupScreen
import br.com.torrevia.iptv.feature.auth.WelcomeScreen
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * The lazy runCatching attempts the container lookup once and caches the result, success or
     * failure. Later calls to getOrNull return null instead of throwing again, so every lifecycle
     * method quietly skips container work after a failed start.
     */
    private val containerResult by lazy { runCatching { (application as TorreViaApp).container } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val launchFailure = containerResult.exceptionOrNull()
        // The early return skips setContent and the app_open telemetry, leaving only the error
        // screen.
        if (launchFailure != null) {
            Log.e("TorreViaStartup", "Falha ao inicializar AppContainer", launchFailure)
            showStartupFailure(launchFailure)
            return
        }
        // This cannot throw, because the failure case already returned above.
        val container = containerResult.getOrThrow()
        Telemetry.record("app_open")
        try {
            setContent {
                TorreViaRoot(container)
            }
            scheduleImmersiveMode()
        } catch (throwable: Throwable) {
            Log.e("TorreViaStartup", "Falha ao montar interface inicial", throwable)
            showStartupFailure(throwable)
        }
    }

    private fun showStartupFailure(throwable: Throwable) {
        val message = buildString {
            append("TORREVIA\n\n")
            append("Falha de inicialização.\n\n")
            append(throwable.javaClass.simpleName)
            append(": ")
            // A null exception message falls back to "sem mensagem", so the text always has the
            // form "Name: message".
            append(throwable.message ?: "sem mensagem")
            append("\n\n")
            append("Código: STARTUP-105")
        }
        // Replaces whatever content view is current, so this also works after setContent has been
        // called.
        setContentView(
            ScrollView(this).apply {
                addView(
                    TextView(this@MainActivity).apply {
                        text = message
                        setTextColor(Color.WHITE)
                        setBackgroundColor(Color.BLACK)
                        textSize = 18f
                        // setPadding takes raw pixels, so the 48 px inset looks smaller on denser
                        // screens.
                        setPadding(48, 48, 48, 48)
                    },
                )
            },
        )
    }

    override fun onResume() {
        super.onResume()
        // Skipped entirely when the container failed to initialise.
        containerResult.getOrNull()?.let { container ->
            container.appUpdateManager.onActivityResumed(this)
            container.appUpdateManager.checkForUpdateNow()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars revealed while focus was elsewhere are hidden again when focus returns.
        if (hasFocus) scheduleImmersiveMode()
    }

    private fun scheduleImmersiveMode() {
        // Posting to the decor view defers the call until after the current callback returns,
        // rather than running it inside onCreate or the focus change.
        window.decorView.post { enterImmersiveModeSafe() }
    }

    private fun enterImmersiveModeSafe() {
        val decorView = window.decorView
        // On API 30 and above, handledByInsets is true only when insetsController is non-null and
        // no exception occurs; a null controller or a thrown error falls through to the legacy
        // flags.
        val handledByInsets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } != null
            }.onFailure { error ->
                Log.w("TorreViaStartup", "InsetsController indisponivel; usando modo imersivo legado", error)
            }.getOrDefault(false)
        } else {
            false
        }
        // Below API 30 this branch always runs, using the deprecated systemUiVisibility flags with
        // sticky immersive mode.
        if (!handledByInsets) {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onStop() {
        Telemetry.record("app_background")
        // O player não deve parar apenas porque o usuário girou a tela,
        // mas deve parar quando a Activity efetivamente deixa de ser visível.
        if (!isChangingConfigurations) {
            containerResult.getOrNull()?.let { container ->
                runCatching { container.stopPlayerIfInitialized() }
            }
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Libera somente quando o Android encerra a Activity de verdade, não
        // durante recriação por mudança de orientação.
        if (isFinishing) {
            containerResult.getOrNull()?.let { container ->
                runCatching { container.releasePlayerIfInitialized() }
            }
        }
        super.onDestroy()
    }
}

// Composable raiz: acompanha o estado da sessão e da atualização do app e escolhe a tela exibida.
@Composable
fun TorreViaRoot(container: AppContainer) {
    // Each new emission from either flow triggers recomposition and can switch the screen or
    // overlay.
    val sessionState by container.sessionRepository.uiState.collectAsState()
    val appUpdateState by container.appUpdateManager.uiState.collectAsState()
    val currentActivity = LocalActivity.current
    val ready = sessionState as? SessionUiState.Ready
    // False for every state other than Ready, and for a Ready state whose session is inactive.
    val activeSessionReady = ready?.state?.active == true

    LaunchedEffect(Unit) {
        container.sessionRepository.bootstrap()
    }

    // Cronômetro local: verifica o prazo do teste a cada segundo.
    LaunchedEffect(Unit) {
        // Runs for as long as the root is in composition and is cancelled together with it.
        while (true) {
            delay(1_000)
            container.sessionRepository.enforceTrialDeadline()
        }
    }

    // The key is the Ready flag, so leaving Ready restarts the effect with the condition false and
    // cancels the loop. Entering Ready at t=0 gives silent refreshes at 15 s, 30 s and so on,
    // never an immediate one.
    LaunchedEffect(sessionState is SessionUiState.Ready) {
        if (sessionState is SessionUiState.Ready) {
            delay(15_000)
            while (true) {
                container.sessionRepository.refresh(silent = true)
                delay(15_000)
            }
        }
    }

    LaunchedEffect(activeSessionReady) {
        // Losing the active session stops playback and notifies the update manager, then ends this
        // effect without a loop.
        if (!activeSessionReady) {
            container.stopPlayerIfInitialized()
            container.appUpdateManager.onSessionLost()
            return@LaunchedEffect
        }

        container.appUpdateManager.onSessionReady()
        // The first periodic check comes 300,000 ms (5 minutes) after onSessionReady, and later
        // checks follow every 5 minutes.
        while (true) {
            delay(5 * 60_000L)
            container.appUpdateManager.checkForUpdate(force = false)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        when (val state = sessionState) {
            // While booting, only a blank background-coloured box is shown.
            SessionUiState.Booting -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(UltraColors.background),
                )
            }

            SessionUiState.LoggedOut -> {
                WelcomeScreen(repository = container.sessionRepository)
            }

            is SessionUiState.Blocked -> {
                // A blocked session goes back to the welcome screen, with the block message
                // pre-filled.
                WelcomeScreen(
                    repository = container.sessionRepository,
                    initialMessage = state.message,
                )
            }

            is SessionUiState.Ready -> {
                val session = state
                // The active, isTrial and reason fields map onto one of four gates, and each gate
                // has its own screen.
                when (
                    sessionAccessGate(
                        active = session.state.active,
                        isTrial = session.state.isTrial,
                        reason = session.state.reason,
                    )
                ) {
                    SessionAccessGate.CATALOG -> ReadyCatalogGate(container, session)
                    SessionAccessGate.TRIAL_EXPIRED -> {
                        // Teste encerrado: exibe a tela de inscrição.
                        TrialSignupScreen(
                            repository = container.sessionRepository,
                            state = session.state,
                            expired = true,
                        )
                    }
                    SessionAccessGate.ACCOUNT -> ExpiredAccountGate(container, session)
                    SessionAccessGate.PROVISIONING -> AwaitingCredentialGate(container, session)
                }
            }
        }

        // Declared after the screen content inside the Box, so it is drawn on top of it. onPrimary
        // does nothing when no activity is available.
        AppUpdateOverlay(
            state = appUpdateState,
            onPrimary = { currentActivity?.let { container.appUpdateManager.primaryAction(it) } },
            onLater = { container.appUpdateManager.later() },
        )
    }
}
