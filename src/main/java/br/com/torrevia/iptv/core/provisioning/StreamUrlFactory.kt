/*
 * Builds Xtream stream URLs. Both entity helpers pass their data on to forProgress, which picks
 * the path and extension from the content type and percent-encodes the username and password.
 */
package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.net.URLEncoder

/**
 * Stream addresses of the Xtream Codes panel: server/live|movie|series/user/password/id.ext. Empty
 * when the provisioning cannot serve streams or the content has no id.
 */
object StreamUrlFactory {
    fun forItem(provisioning: IptvProvisioning?, item: CatalogItemEntity): String =
        forProgress(provisioning, item.type, item.id, item.containerExt)

    fun forEpisode(provisioning: IptvProvisioning?, episode: SeriesEpisodeEntity): String =
        forProgress(provisioning, "episode", episode.id, episode.containerExt)

    fun forProgress(provisioning: IptvProvisioning?, contentType: String, contentId: String, containerExt: String): String {
        if (provisioning == null || !provisioning.isXtreamReady || contentId.isBlank()) return ""
        // "series" shares the episode path. Example: server "srv/", user "a b", movie id 12 with a
        // blank extension gives "srv/movie/a%20b/<password>/12.mp4".
        val (path, extension) = when (contentType) {
            "live" -> "live" to "ts"
            "movie" -> "movie" to containerExt.ifBlank { "mp4" }
            "episode", "series" -> "series" to containerExt.ifBlank { "mp4" }
            else -> return ""
        }
        // Trailing slashes are removed so the path does not start with a double slash.
        val server = provisioning.server.trim().trimEnd('/')
        return "$server/$path/${segment(provisioning.username)}/${segment(provisioning.password)}/$contentId.$extension"
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+", and a path segment reads "+"
     * literally, so it is changed to %20. A literal "+" in the input is already encoded as %2B, so
     * it is not affected.
     */
    private fun segment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
