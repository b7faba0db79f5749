package br.com.torrevia.iptv.core.parental

object PinChangePolicy {
    /** Returns a user-facing error, or null when [newPin] may replace [expected]. */
    fun validate(current: String, expected: String, newPin: String, confirmation: String): String? = when {
        // The current PIN is checked first, so that error wins even when the new PIN is also
        // invalid.
        !current.matches(Regex("""[0-9]{4}""")) || current != expected -> "PIN atual incorreto."
        !newPin.matches(Regex("""[0-9]{4}""")) -> "Use quatro números no novo PIN."
        newPin != confirmation -> "A confirmação não corresponde ao novo PIN."
        else -> null
    }
}
