/*
 * Snapshot of a client's account: trial and active flags, provisioning, banners, home and
 * appearance settings, a state hash and the last validation time. Offline grace defaults to 86400
 * seconds, which is one day.
 */
package br.com.torrevia.iptv.core.model

data class ClientState(
    val isTrial: Boolean = false,
    val trialExpiresAt: String = "",
    val clientId: Int = 0,
    val active: Boolean,
    val reason: String = "",
    val message: String = "",
    val customerName: String,
    val expiresAt: String,
    val provisioning: IptvProvisioning,
    val banners: List<Banner>,
    val homeFeatured: HomeFeatured = HomeFeatured(),
    val appearance: AppAppearance = AppAppearance(),
    val stateHash: String,
    val lastValidatedAt: Long,
    val offlineGraceSeconds: Long = 86400L,
    val providerKey: String = "",
    val trialDurationHours: Int = 72
) {
    /**
     * Recomputed from trialDurationHours on every read and left out of the data-class equals and
     * copy.
     */
    val trialDurationLabel: String get() = TrialDuration.label(trialDurationHours)
}
