/*
 * Loads the programme guide for one channel by trying up to four sources in a fixed order and
 * returning the first that yields usable rows. The three Xtream API calls share a local parser
 * that turns listings into guide rows, and the last source asks the XMLTV lookup for one
 * programme. Any failure other than cancellation moves on to the next source, and so does an empty
 * result.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.EpgEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning

import java.util.concurrent.CancellationException

suspend fun XtreamCatalogClient.fetchEpg(channel: CatalogItemEntity, provisioning: IptvProvisioning): List<EpgEntity> {
        // Rows are keyed by the stream id, falling back to the guide channel id only when the
        // stream id is blank; with neither id there is nothing to key rows by.
        val epgKey = channel.id.ifBlank { channel.epgChannelId }
        if (epgKey.isBlank()) return emptyList()

        fun rowsFrom(raw: Any?): List<EpgEntity> =
            epgListings(raw).mapNotNull { item ->
                val map = item as? Map<*, *> ?: return@mapNotNull null
                val start = parseEpgTime(firstString(map, "start_timestamp", "start", "start_time"))
                val end = parseEpgTime(firstString(map, "stop_timestamp", "end_timestamp", "end", "stop", "stop_time"))
                // Drops entries with a missing or non-positive start, or a stop not after the
                // start; for example, start 1000 and stop 1000 is discarded.
                if (start <= 0 || end <= start) return@mapNotNull null

                EpgEntity(
                    channelId = epgKey,
                    startMs = start,
                    endMs = end,
                    title = decodeMaybeBase64(firstString(map, "title", "name")).ifBlank { "Programa" },
                    description = decodeMaybeBase64(firstString(map, "description", "desc"))
                )
            }

        // Each source is tried in turn; failures fall through to the next one, cancellation does not.
        runCatching { fetchAny(provisioning, "get_short_epg", "stream_id", channel.id, mapOf("limit" to "4"), timeoutSeconds = 6) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
            ?.let(::rowsFrom)
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }

        runCatching {
            fetchAny(provisioning, "get_simple_data_table", "stream_id", channel.id, timeoutSeconds = 6)
        }.onFailure { if (it is CancellationException) throw it }
            .getOrNull()
            ?.let(::rowsFrom)
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }

        // This lookup needs a guide channel id, so it is skipped when none is set.
        if (channel.epgChannelId.isNotBlank()) {
            runCatching {
                fetchAny(provisioning, "get_short_epg", "epg_channel_id", channel.epgChannelId, mapOf("limit" to "4"), timeoutSeconds = 6)
            }.onFailure { if (it is CancellationException) throw it }
                .getOrNull()
                ?.let(::rowsFrom)
                ?.takeIf { it.isNotEmpty() }
                ?.let { return it }
        }

        // The XMLTV lookup is keyed by guide channel id too, so without one every source is
        // exhausted.
        if (channel.epgChannelId.isBlank()) return emptyList()
        return runCatching { xmlTv.current(provisioning, channel.epgChannelId) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.let {
                // This fallback gives at most a single row, built from the XMLTV result but keyed
                // like the others.
                listOf(EpgEntity(epgKey, it.startMs, it.endMs, it.title, it.description))
            }.orEmpty()
    }
