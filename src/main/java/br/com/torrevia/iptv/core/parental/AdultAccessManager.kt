/*
 * Gates adult content behind a four-digit PIN kept in private shared preferences. A correct PIN
 * opens a fifteen-minute unlock window that is held only in memory. Calling lock or saving a new
 * PIN closes that window.
 */
package br.com.torrevia.iptv.core.parental

import android.content.Context

class AdultAccessManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Epoch-millisecond deadline where 0 means locked; the Volatile marker makes a write from one
     * thread visible to isUnlocked on another.
     */
    @Volatile private var unlockedUntilMs = 0L

    fun isUnlocked(): Boolean = System.currentTimeMillis() < unlockedUntilMs

    fun verifyAndUnlock(pin: String): Boolean {
        if (pin != currentPin()) return false
        // Each success restarts the window from now, so unlocking at time t grants access until t
        // + 900000 ms.
        unlockedUntilMs = System.currentTimeMillis() + UNLOCK_WINDOW_MS
        return true
    }

    fun lock() {
        unlockedUntilMs = 0L
    }

    /**
     * A stored value that is missing or not exactly four characters falls back to DEFAULT_PIN.
     */
    fun currentPin(): String = prefs.getString(KEY_PIN, DEFAULT_PIN)
        ?.takeIf { it.length == 4 }
        ?: DEFAULT_PIN

    fun verifyPin(pin: String): Boolean = pin == currentPin()

    fun changePin(current: String, newPin: String, confirmation: String): String? {
        val error = PinChangePolicy.validate(current, currentPin(), newPin, confirmation)
        if (error != null) return error
        return if (setPin(newPin)) null else "Use quatro números no novo PIN."
    }

    fun setPin(newPin: String): Boolean {
        if (!newPin.matches(Regex("""\d{4}"""))) return false
        prefs.edit().putString(KEY_PIN, newPin).apply()
        // Saving a PIN ends any open window, so the new PIN must be entered before adult content
        // shows again.
        lock()
        return true
    }

    companion object {
        private const val PREFS = "torrevia_parental"
        private const val KEY_PIN = "adult_pin"
        const val DEFAULT_PIN = "0000"
        private const val UNLOCK_WINDOW_MS = 15 * 60 * 1000L
    }
}
