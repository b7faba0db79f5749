package br.com.torrevia.iptv.core.player

/**
 * Live buffer latency preset. BALANCED is the default; unknown names
 * fall back to it.
 */
enum class LiveLatency {
    LOW,
    BALANCED,
    STABLE,
    CUSTOM;

    companion object {
        val DEFAULT = BALANCED
        /**
         * The match is exact and case-sensitive, and null also yields DEFAULT.
         */
        fun fromName(name: String?): LiveLatency =
            entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
