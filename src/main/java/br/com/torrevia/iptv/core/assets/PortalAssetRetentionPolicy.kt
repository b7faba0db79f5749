/*
 * Decides whether a cached file may be deleted: names in activeNames are kept, and the rest expire
 * by age.
 */
package br.com.torrevia.iptv.core.assets

object PortalAssetRetentionPolicy {
    private const val ONE_HOUR_MS = 60L * 60L * 1000L
    private const val TWO_DAYS_MS = 2L * 24L * 60L * 60L * 1000L

    fun canDelete(
        name: String,
        modifiedAt: Long,
        now: Long,
        activeNames: Set<String>,
    ): Boolean {
        if (name in activeNames) return false
        // A modifiedAt later than now gives age 0, so that file is kept.
        val age = (now - modifiedAt).coerceAtLeast(0L)
        return if (name.endsWith(".part")) age >= ONE_HOUR_MS else age >= TWO_DAYS_MS
    }
}
