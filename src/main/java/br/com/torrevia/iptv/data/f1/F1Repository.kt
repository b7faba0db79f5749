/*
 * Fetches the F1 overview with a bearer token and falls back to a saved copy when loading fails.
 * load decodes the body through one reflection-based Moshi adapter on the IO dispatcher and
 * overwrites the saved JSON on success. The same adapter reads that saved JSON back on failure. A
 * 401 or 403 clears the saved copy and is thrown rather than masked.
 */
package br.com.torrevia.iptv.data.f1

import android.content.Context

import br.com.torrevia.iptv.core.network.NetworkFactory

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.concurrent.CancellationException

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

class F1Repository(
    context: Context,
    private val token: () -> String?,
) {
    private val http = NetworkFactory.okHttp()
    private val adapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(F1Response::class.java)
    private val prefs = context.getSharedPreferences("torrevia_f1_public_cache", Context.MODE_PRIVATE)

    /** The overview's address. A setting, so a test run can point it at a server on this machine. */
    @Volatile
    var overviewUrl: String = "https://api.streamhub.example/api/v1/f1/overview.php"

    suspend fun load(): F1Response = withContext(Dispatchers.IO) {
        // A missing token throws here, outside the try, so the saved copy never covers it.
        val bearer = token() ?: error("Faça login novamente.")
        val request = Request.Builder()
            .url(overviewUrl)
            .header("Authorization", "Bearer $bearer")
            .build()
        try {
            http.newCall(request).execute().use { response ->
                if (response.code == 401 || response.code == 403) {
                    // Clearing the saved copy keeps denied access from showing old data on a later
                    // offline call.
                    prefs.edit().remove("data").apply()
                    throw F1AccessDenied()
                }
                if (!response.isSuccessful) error("F1 indisponível (HTTP ${response.code}).")
                val body = response.body?.string() ?: error("Resposta vazia.")
                val parsed = adapter.fromJson(body) ?: error("Resposta inválida.")
                if (!parsed.ok) error("Não foi possível carregar a F1.")
                // The offline cache is stored without channel links
                prefs.edit().putString("data", adapter.toJson(parsed.copy(channels = emptyList()))).apply()
                parsed
            }
        } catch (network: Exception) {
            // Cancellation and access denial pass through unchanged, bypassing the saved-copy
            // fallback.
            if (network is CancellationException) throw network
            if (network is F1AccessDenied) throw network
            // HTTP errors, empty bodies, invalid JSON and ok=false also end here. A readable saved
            // copy is returned with an offline status, otherwise the original exception is
            // rethrown.
            prefs.getString("data", null)?.let { runCatching { adapter.fromJson(it) }.getOrNull() }
                ?.copy(sourceStatus = F1SourceStatus(false, message = "Sem conexão: exibindo dados salvos."))
                ?: throw network
        }
    }
}
