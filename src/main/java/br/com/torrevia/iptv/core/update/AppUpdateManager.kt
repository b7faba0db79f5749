/*
 * Drives in-app updates from check to install. checkForUpdate asks the API for a newer build and
 * publishes it through uiState. The UI then calls primaryAction, which downloads the APK on the IO
 * dispatcher, checks its SHA-256 when one is given, and opens the system package installer, asking
 * for install permission where needed. SharedPreferences hold the snooze, the per-version
 * "available" marker and the pending-install record, so reportInstalledIfNeeded can confirm on a
 * later session start that the build now running reached that version. Each step reports a
 * fire-and-forget event to the API.
 */
package br.com.torrevia.iptv.core.update

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import br.com.torrevia.iptv.BuildConfig
import br.com.torrevia.iptv.core.network.AppUpdateVersionDto
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Orquestrador in-app de atualizacao do app.
 *
 * Nao executa comandos e nao escreve em system. Baixa o APK, valida
 * SHA-256 quando informado e entrega o instalador padrao do Android/user.
 */
class AppUpdateManager(
    private val app: Application,
    private val api: TorreViaApi,
    private val http: OkHttpClient,
    private val bearerTokenProvider: () -> String?
) {
    /**
     * Private store for the keys in the companion object; it keeps snooze and pending-install data
     * across process restarts.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("torrevia_app_update", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; Main.immediate runs launched
     * code at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _uiState = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /**
     * The last verified or located APK; continueInstallation and openInstaller fall back to the
     * cache path from locateDownloadedApk when this is null or the file is gone.
     */
    private var downloadedFile: File? = null

    /**
     * Reporting first writes KEY_INSTALLED_CODE and clears the snooze before the check, so a
     * just-installed version is not offered again.
     */
    suspend fun onSessionReady() {
        if (BuildConfig.APPLICATION_ID.endsWith(".homologacao")) return
        reportInstalledIfNeeded()
        checkForUpdate(force = false)
    }

    /**
     * Installing is kept so onActivityResumed can still tell whether the installer finished.
     */
    fun onSessionLost() {
        if (_uiState.value !is AppUpdateUiState.Installing) {
            _uiState.value = AppUpdateUiState.Idle
        }
    }

    fun checkForUpdateNow() {
        scope.launch { checkForUpdate(force = false) }
    }

    /**
     * A missing or blank token, or any failure of the API call, returns silently and leaves the
     * current state as it is.
     */
    suspend fun checkForUpdate(force: Boolean = false) {
        if (BuildConfig.APPLICATION_ID.endsWith(".homologacao")) return
        val token = bearerTokenProvider() ?: return
        if (token.isBlank()) return

        val response = runCatching {
            api.appUpdateCheck(
                bearerToken = "Bearer $token",
                currentVersionCode = BuildConfig.VERSION_CODE,
                currentVersionName = BuildConfig.VERSION_NAME
            )
        }.getOrNull() ?: return

        // When nothing is offered, only an Available banner is cleared; downloads and installs in
        // progress are left alone.
        if (!response.ok || !response.updateAvailable || response.version == null) {
            if (_uiState.value is AppUpdateUiState.Available) {
                _uiState.value = AppUpdateUiState.Idle
            }
            return
        }

        val version = response.version.toDomain()
        // The server is not trusted alone: a version not above the running VERSION_CODE is ignored
        // without changing the state.
        if (version.versionCode <= BuildConfig.VERSION_CODE) return

        val installed = prefs.getInt(KEY_INSTALLED_CODE, -1)
        // Example: a pending install of 42 was confirmed, so the installed code is 42; a server
        // offer of 42 resets to Idle instead of offering it again.
        if (installed >= version.versionCode) {
            _uiState.value = AppUpdateUiState.Idle
            return
        }

        // Mandatory versions and forced checks ignore the snooze.
        if (!version.mandatory && !force && isSnoozed(version.versionCode)) return

        // The "available" event is sent once per version code, because the marker is persisted and
        // compared first.
        if (prefs.getInt(KEY_AVAILABLE_EVENT_CODE, -1) != version.versionCode) {
            prefs.edit().putInt(KEY_AVAILABLE_EVENT_CODE, version.versionCode).apply()
            recordEvent("available", version)
        }

        // A newer check must not overwrite a download, a permission prompt or an install already
        // under way.
        if (_uiState.value !is AppUpdateUiState.Downloading &&
            _uiState.value !is AppUpdateUiState.PermissionRequired &&
            _uiState.value !is AppUpdateUiState.ReadyToInstall &&
            _uiState.value !is AppUpdateUiState.Installing
        ) {
            _uiState.value = AppUpdateUiState.Available(version)
        }
    }

    /**
     * Error retries the whole download; ReadyToInstall reuses the file already on disk.
     */
    fun primaryAction(activity: Activity) {
        when (val state = _uiState.value) {
            is AppUpdateUiState.Available -> downloadAndInstall(activity, state.version)
            is AppUpdateUiState.Error -> downloadAndInstall(activity, state.version)
            is AppUpdateUiState.ReadyToInstall -> continueInstallation(activity, state.version)
            is AppUpdateUiState.PermissionRequired -> requestUnknownSourcesPermission(activity, state.version)
            else -> Unit
        }
    }

    /**
     * Only a non-mandatory version can be snoozed; the stored code and time are read back by
     * isSnoozed.
     */
    fun later() {
        val version = when (val state = _uiState.value) {
            is AppUpdateUiState.Available -> state.version
            is AppUpdateUiState.ReadyToInstall -> state.version
            is AppUpdateUiState.Error -> state.version
            is AppUpdateUiState.PermissionRequired -> state.version
            else -> null
        }
        if (version == null || version.mandatory) return
        prefs.edit()
            .putInt(KEY_SNOOZE_CODE, version.versionCode)
            .putLong(KEY_SNOOZE_AT, System.currentTimeMillis())
            .apply()
        recordEvent("dismissed", version)
        _uiState.value = AppUpdateUiState.Idle
    }

    /**
     * Called when the activity resumes, which is when the user comes back from settings or the
     * installer.
     */
    fun onActivityResumed(activity: Activity) {
        when (val state = _uiState.value) {
            is AppUpdateUiState.PermissionRequired -> {
                if (canInstallPackages()) {
                    openInstaller(activity, state.version)
                }
            }
            is AppUpdateUiState.Installing -> {
                // Still running an older code after the installer was opened means the install was
                // cancelled or left, so the file is offered again without downloading.
                if (BuildConfig.VERSION_CODE < state.version.versionCode) {
                    _uiState.value = AppUpdateUiState.ReadyToInstall(state.version)
                }
            }
            else -> Unit
        }
    }

    /**
     * When called on the main thread, the immediate dispatcher sets Downloading before launch
     * returns, so a second tap is blocked by this check.
     */
    private fun downloadAndInstall(activity: Activity, version: AppUpdateVersion) {
        if (_uiState.value is AppUpdateUiState.Downloading) return
        scope.launch {
            recordEvent("download_started", version)
            _uiState.value = AppUpdateUiState.Downloading(version, 0, 0L, version.apkSizeBytes)

            // Any exception from downloadApk, HTTP, I/O or a size check, is caught here and
            // becomes an Error state with its message.
            val downloadResult = withContext(Dispatchers.IO) {
                runCatching { downloadApk(version) }
            }
            val file = downloadResult.getOrElse { error ->
                recordEvent("error", version, "Download: ${error.message ?: error.javaClass.simpleName}")
                _uiState.value = AppUpdateUiState.Error(
                    version = version,
                    message = error.message ?: "Falha ao baixar atualização."
                )
                return@launch
            }
            downloadedFile = file
            recordEvent("downloaded", version)

            val expectedSha = version.sha256.trim().lowercase(Locale.ROOT)
            // Only a 64-character hex digest is compared; any other length, blank included, skips
            // the check.
            if (expectedSha.length == 64) {
                val actualSha = withContext(Dispatchers.IO) { sha256(file) }
                if (!actualSha.equals(expectedSha, ignoreCase = true)) {
                    // The file is deleted so continueInstallation cannot find it by path later.
                    file.delete()
                    downloadedFile = null
                    recordEvent("error", version, "SHA-256 divergente")
                    _uiState.value = AppUpdateUiState.Error(
                        version = version,
                        message = "O APK baixado não passou na validação de integridade."
                    )
                    return@launch
                }
                recordEvent("verified", version)
            }

            continueInstallation(activity, version)
        }
    }

    private fun continueInstallation(activity: Activity, version: AppUpdateVersion) {
        // The cache path depends only on the version code, so an APK left by an earlier download
        // can be reused after a restart.
        val file = downloadedFile?.takeIf { it.isFile }
            ?: locateDownloadedApk(version).takeIf { it.isFile }
        if (file == null) {
            _uiState.value = AppUpdateUiState.Error(
                version = version,
                message = "APK da atualização não foi encontrado. Baixe novamente."
            )
            return
        }
        downloadedFile = file

        if (!canInstallPackages()) {
            _uiState.value = AppUpdateUiState.PermissionRequired(version)
            recordEvent("install_permission_required", version)
            // Devices matched by isFireDevice go straight to the installer; openInstaller then
            // leaves the state at PermissionRequired because the permission is still missing.
            if (isFireDevice()) {
                openInstaller(activity, version)
            } else {
                requestUnknownSourcesPermission(activity, version)
            }
            return
        }

        openInstaller(activity, version)
    }

    private fun requestUnknownSourcesPermission(activity: Activity, version: AppUpdateVersion) {
        // Below Android O, unknown-source permission is not per-app, so there is no per-app screen
        // to open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openInstaller(activity, version)
            return
        }
        if (canInstallPackages()) {
            openInstaller(activity, version)
            return
        }

        val packageUri = Uri.parse("package:${app.packageName}")
        // Tried in order from most to least specific: this app's unknown-sources page, security
        // settings, then the main settings screen.
        val attempts = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )
        for (intent in attempts) {
            try {
                // startActivity throws when no activity handles the intent, which moves the loop
                // to the next one.
                activity.startActivity(intent)
                return
            } catch (_: Throwable) {
                // tenta a proxima rota
            }
        }

        recordEvent("error", version, "Nenhuma tela de permissão de instalação disponível")
        _uiState.value = AppUpdateUiState.Error(
            version = version,
            message = "Abra Configurações > Meu Fire TV > Opções do desenvolvedor > Instalar apps desconhecidos e autorize o TorreVia TV."
        )
    }

    private fun isFireDevice(): Boolean {
        return Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
    }

    private fun openInstaller(activity: Activity, version: AppUpdateVersion) {
        // Returns without changing the state when no APK file exists.
        val file = downloadedFile?.takeIf { it.isFile }
            ?: locateDownloadedApk(version).takeIf { it.isFile }
            ?: return
        try {
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and the catch reports an error.
            val uri = FileProvider.getUriForFile(
                activity,
                "${app.packageName}.fileprovider",
                file
            )
            // Saved before the installer starts so reportInstalledIfNeeded can confirm the version
            // on the next session start.
            prefs.edit()
                .putInt(KEY_PENDING_INSTALL_CODE, version.versionCode)
                .putString(KEY_PENDING_INSTALL_NAME, version.versionName)
                .apply()

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            recordEvent("install_opened", version)
            // The state is set before startActivity, so onActivityResumed sees it when the user
            // returns.
            _uiState.value = if (canInstallPackages()) {
                AppUpdateUiState.Installing(version)
            } else {
                AppUpdateUiState.PermissionRequired(version)
            }
            activity.startActivity(intent)
        } catch (error: Throwable) {
            recordEvent("error", version, "Instalador: ${error.message}")
            _uiState.value = AppUpdateUiState.Error(
                version = version,
                message = "Não foi possível abrir o instalador do Android."
            )
        }
    }

    private fun canInstallPackages(): Boolean {
        // The permission is always true below O; if the query throws, false is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || runCatching {
            app.packageManager.canRequestPackageInstalls()
        }.getOrDefault(false)
    }

    private fun downloadApk(version: AppUpdateVersion): File {
        val target = locateDownloadedApk(version)
        // Creates the updates folder and removes any earlier file at the same path before writing.
        target.parentFile?.mkdirs()
        if (target.exists()) target.delete()

        val request = Request.Builder()
            .url(version.downloadUrl)
            .get()
            .build()

        var downloaded = 0L
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Servidor respondeu HTTP ${response.code}.")
            }
            val body = response.body ?: throw IllegalStateException("Resposta sem APK.")
            // Falls back to the server's apkSizeBytes when the body has no length (-1) or zero,
            // and to 0 when that is negative too.
            val contentLength = body.contentLength().takeIf { it > 0L } ?: version.apkSizeBytes.coerceAtLeast(0L)
            body.byteStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var lastProgress = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Example: 5,000,000 of 20,000,000 bytes gives 25; with no known length
                        // progress stays at 0.
                        val progress = if (contentLength > 0L) {
                            ((downloaded * 100L) / contentLength).toInt().coerceIn(0, 100)
                        } else {
                            0
                        }
                        // The state is published only when the percentage changes, at most 101
                        // times for a known length, not once per 256 KiB buffer.
                        if (progress != lastProgress) {
                            lastProgress = progress
                            _uiState.value = AppUpdateUiState.Downloading(
                                version = version,
                                progress = progress,
                                downloadedBytes = downloaded,
                                totalBytes = contentLength
                            )
                        }
                    }
                    output.flush()
                }
            }
            // A short body is treated as a failed download; the exception reaches the runCatching
            // in downloadAndInstall.
            if (downloaded <= 0L) throw IllegalStateException("APK vazio.")
            if (contentLength > 0L && downloaded < contentLength) {
                throw IllegalStateException("Download incompleto ($downloaded de $contentLength bytes).")
            }
        }
        return target
    }

    private fun locateDownloadedApk(version: AppUpdateVersion): File {
        // Uses external cache when available, otherwise internal cache; version 42 becomes
        // updates/TorreVia-42.apk.
        val baseDir = app.externalCacheDir ?: app.cacheDir
        val updatesDir = File(baseDir, "updates")
        return File(updatesDir, "TorreVia-${version.versionCode}.apk")
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The formatter treats each byte as unsigned, so -1 becomes "ff"; 32 bytes give the 64
        // characters checked in downloadAndInstall.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun isSnoozed(versionCode: Int): Boolean {
        val code = prefs.getInt(KEY_SNOOZE_CODE, -1)
        val at = prefs.getLong(KEY_SNOOZE_AT, 0L)
        // Only the version that was dismissed is snoozed, and only for SNOOZE_MS after the stored
        // time; a newer code is offered at once.
        return code == versionCode && at > 0L && System.currentTimeMillis() - at < SNOOZE_MS
    }

    private suspend fun reportInstalledIfNeeded() {
        val versionCode = prefs.getInt(KEY_PENDING_INSTALL_CODE, -1)
        val versionName = prefs.getString(KEY_PENDING_INSTALL_NAME, "").orEmpty()
        // Example: pending 42 while running 41 keeps the record; running 42 or later confirms it.
        if (versionCode <= 0 || BuildConfig.VERSION_CODE < versionCode) return

        // Prefs are updated even when there is no token, so the confirmation is not repeated on
        // later sessions.
        prefs.edit()
            .putInt(KEY_INSTALLED_CODE, versionCode)
            .remove(KEY_PENDING_INSTALL_CODE)
            .remove(KEY_PENDING_INSTALL_NAME)
            .remove(KEY_SNOOZE_CODE)
            .remove(KEY_SNOOZE_AT)
            .apply()

        val token = bearerTokenProvider() ?: return
        if (token.isBlank()) return
        runCatching {
            // Reports the build actually running, not the pending code; failures are swallowed.
            api.appUpdateEvent(
                bearerToken = "Bearer $token",
                event = "installed",
                versionCode = BuildConfig.VERSION_CODE,
                versionName = BuildConfig.VERSION_NAME,
                message = if (versionName.isBlank()) {
                    "Atualização confirmada após reinício."
                } else {
                    "Atualizado de $versionName e confirmado após reinício."
                }
            )
        }
    }

    /**
     * The token is read when this is called; the call runs on IO without being awaited, and its
     * errors are dropped.
     */
    private fun recordEvent(event: String, version: AppUpdateVersion, message: String = "") {
        val token = bearerTokenProvider() ?: return
        if (token.isBlank()) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                api.appUpdateEvent(
                    bearerToken = "Bearer $token",
                    event = event,
                    versionCode = version.versionCode,
                    versionName = version.versionName,
                    message = message
                )
            }
        }
    }

    /**
     * Copies the network DTO field by field into the domain type used by the UI states.
     */
    private fun AppUpdateVersionDto.toDomain(): AppUpdateVersion {
        return AppUpdateVersion(
            id = id,
            versionCode = versionCode,
            versionName = versionName,
            changelog = changelog,
            mandatory = mandatory,
            apkSizeBytes = apkSizeBytes,
            sha256 = sha256,
            downloadUrl = downloadUrl
        )
    }

    companion object {
        private const val APK_MIME = "application/vnd.android.package-archive"
        private const val KEY_INSTALLED_CODE = "installed_code"
        private const val KEY_PENDING_INSTALL_CODE = "pending_install_code"
        private const val KEY_PENDING_INSTALL_NAME = "pending_install_name"
        private const val KEY_AVAILABLE_EVENT_CODE = "available_event_code"
        private const val KEY_SNOOZE_CODE = "snooze_code"
        private const val KEY_SNOOZE_AT = "snooze_at"
        /**
         * Six hours, 21,600,000 ms.
         */
        private val SNOOZE_MS = TimeUnit.HOURS.toMillis(6)
    }
}
