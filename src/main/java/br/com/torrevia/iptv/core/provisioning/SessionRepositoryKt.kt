/*
 * Converts the network app-state DTO into the domain ClientState. parseTrialTime throws
 * IllegalArgumentException whenever IsoTimestamp.parse gives zero or less, so a timestamp at or
 * before the epoch is rejected.
 */
@file:JvmName("SessionRepositoryKt")

package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.core.model.AppAppearance
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.network.AppStateDto
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import java.util.Date

/**
 * Arguments are positional, so their order must follow ClientState's and IptvProvisioning's
 * constructors. provisioningVersion comes from the top-level DTO but is stored inside
 * IptvProvisioning. Movies, series and platforms go through the same HomeFeaturedItem mapping. The
 * hash comes from the caller, while the current wall-clock time is stamped in at conversion, so
 * two conversions of the same DTO differ in that field. Only catalogProvider.key is kept.
 */
internal fun AppStateDto.toDomain(hash: String) = ClientState(isTrial, trialExpiresAt, clientId, active, reason, message, customerName, expiresAt, IptvProvisioning(iptv.enabled, iptv.server, iptv.username, iptv.password, iptv.m3uUrl, provisioningVersion), banners.map { Banner(it.id, it.title, it.subtitle, it.badge, it.buttonText, it.imageUrl, it.contentType, it.contentId, it.contentSection, it.logoUrl) }, HomeFeatured(homeFeatured.movies.map { HomeFeaturedItem(it.contentType, it.contentId, it.title, it.poster, it.backdrop, it.categoryId, it.categoryName, it.containerExt) }, homeFeatured.series.map { HomeFeaturedItem(it.contentType, it.contentId, it.title, it.poster, it.backdrop, it.categoryId, it.categoryName, it.containerExt) }, homeFeatured.platforms.map { HomeFeaturedItem(it.contentType, it.contentId, it.title, it.poster, it.backdrop, it.categoryId, it.categoryName, it.containerExt) }), AppAppearance(appearance.logoUrl, appearance.tagline, appearance.tileTvUrl, appearance.tileMoviesUrl, appearance.tileSeriesUrl, appearance.bgHomeUrl, appearance.bgTvUrl, appearance.bgFootballUrl, appearance.bgMoviesUrl, appearance.bgSeriesUrl, appearance.bgSearchUrl, appearance.homePromoBannerUrl), hash, System.currentTimeMillis(), offlineGraceSeconds, catalogProvider.key, trialDurationHours)

/** Server timestamps are ISO-8601 with a zone; anything else throws. */
fun parseTrialTime(value: String): Date =
    Date(IsoTimestamp.parse(value).takeIf { it > 0L } ?: throw IllegalArgumentException("Data inválida: $value"))
