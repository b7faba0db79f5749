package br.com.torrevia.iptv.core.security

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Keeps the session in the app's private preferences, as JSON, so a restart can resume it. A
 * stored value that no longer reads back is treated as no session.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("torrevia_session", Context.MODE_PRIVATE)
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(StoredSession::class.java)

    fun load(): StoredSession? =
        prefs.getString(KEY_SESSION, null)?.let { json -> runCatching { adapter.fromJson(json) }.getOrNull() }

    fun save(session: StoredSession) {
        prefs.edit().putString(KEY_SESSION, adapter.toJson(session)).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    private companion object {
        const val KEY_SESSION = "session"
    }
}
