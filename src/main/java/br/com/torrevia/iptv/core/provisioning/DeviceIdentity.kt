/*
 * Gives a persisted per-install device id and checks whether it still matches the one derived from
 * the current ANDROID_ID. id returns the stored value when present, and only otherwise derives one
 * through initialId and saves it. @Synchronized keeps concurrent first calls from each generating
 * and saving a different random UUID.
 */
package br.com.torrevia.iptv.core.provisioning

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Identidade estável do aparelho, persistida nas preferências. É um hash SHA-256 do
 * ANDROID_ID (não o valor bruto) ou, sem ANDROID_ID utilizável, um UUID aleatório.
 */
object DeviceIdentity {
    @Synchronized
    fun id(context: Context): String {
        val prefs = context.getSharedPreferences("torrevia_device_identity", Context.MODE_PRIVATE)
        val current = prefs.getString("device_id", null)
        if (!current.isNullOrBlank()) return current
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        val next = initialId(androidId)
        // commit is used so that a failed write throws IllegalStateException before an unsaved id
        // can be returned.
        check(prefs.edit().putString("device_id", next).commit()) {
            "Não foi possível salvar a identidade do aparelho."
        }
        return next
    }

    fun isStableForTrial(context: Context): Boolean {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        if (androidId.isNullOrBlank() ||
            androidId == "unknown" ||
            androidId == "9774d56d682e549c"
        ) {
            return false
        }
        // Returns false when the stored id was a random UUID or came from a different ANDROID_ID,
        // because initialId is recomputed from the current value.
        return id(context) == initialId(androidId)
    }

    internal fun initialId(androidId: String?): String {
        // Sem Android ID utilizável, recebe um UUID aleatório.
        val stableAndroidId = androidId
            ?.takeIf { it.isNotBlank() && it != "unknown" && it != "9774d56d682e549c" }
        return stableAndroidId
            ?.let {
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(it.toByteArray())
                // The 32 digest bytes become 64 hex characters, and take keeps the first 40.
                digest.joinToString("") { b -> "%02x".format(b) }.take(40)
            }
            ?: UUID.randomUUID().toString()
    }
}
