/*
 * Answers MockWebServer requests as an Xtream Codes panel would. dispatch sends stream paths to a
 * generated WAV response. It checks the username and password in the query, then builds each
 * player_api or xmltv.php answer from the mutable lists and maps, which fromData or a test fills.
 * Short guide actions return titles and descriptions in base64, and the same guide is served as
 * XMLTV. A test can change offAir, guideActions and wholeListFailure between requests.
 */
package br.com.torrevia.iptv.stubs

import android.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for an IPTV provider's Xtream Codes panel (player_api.php), which a test run cannot
 * reach. It serves one line: the categories, channels, movies and series put into it, their
 * details and episodes, and each channel's guide, and it refuses any other user or password the
 * way a panel does, with auth 0. Each stream it lists plays as a minute of silent audio, except
 * those taken off the air. [fromData] fills it from the "xtream" part of stubs/standins.json.
 */
class XtreamStandIn(private val username: String, private val password: String) : Dispatcher() {
    data class Category(val id: String, val name: String)
    data class Stream(val id: String, val name: String, val categoryId: String, val extension: String = "mp4", val plot: String = "", val epgChannelId: String = "", val genre: String = "")
    data class Episode(val id: String, val season: Int, val number: Int, val title: String)
    data class Programme(val title: String, val description: String, val startMs: Long, val endMs: Long)

    val liveCategories = mutableListOf<Category>()
    val channels = mutableListOf<Stream>()
    val movieCategories = mutableListOf<Category>()
    val movies = mutableListOf<Stream>()
    val seriesCategories = mutableListOf<Category>()
    val series = mutableListOf<Stream>()
    val episodes = mutableMapOf<String, List<Episode>>()
    val guide = mutableMapOf<String, List<Programme>>()
    val offAir = mutableSetOf<String>()
    /** The short guide actions this panel answers; panels that lack them leave the app to XMLTV. */
    val guideActions = mutableSetOf("get_short_epg", "get_simple_data_table")
    /** When set, a whole stream list (no category asked for) fails with this HTTP status, as an overloaded panel's does. */
    var wholeListFailure: Int? = null

    companion object {
        /** A line with the categories, streams, episodes and guide of [data]; guide times are minutes from now. */
        fun fromData(data: JSONObject) = XtreamStandIn(data.getString("username"), data.getString("password")).apply {
            fun JSONObject.categories(name: String) = list(name).map { Category(it.getString("id"), it.getString("name")) }
            fun JSONObject.streams(name: String) = list(name).map {
                Stream(it.getString("id"), it.getString("name"), it.getString("category"), it.optString("extension", "mp4"), it.optString("plot"), it.optString("epgChannelId"), it.optString("genre"))
            }
            val now = System.currentTimeMillis()
            liveCategories += data.categories("liveCategories")
            channels += data.streams("channels")
            movieCategories += data.categories("movieCategories")
            movies += data.streams("movies")
            seriesCategories += data.categories("seriesCategories")
            series += data.streams("series")
            data.optJSONObject("episodes")?.let { byShow ->
                byShow.keys().forEach { show -> episodes[show] = byShow.list(show).map { Episode(it.getString("id"), it.getInt("season"), it.getInt("number"), it.getString("title")) } }
            }
            data.optJSONObject("guide")?.let { byChannel ->
                byChannel.keys().forEach { channel ->
                    guide[channel] = byChannel.list(channel).map {
                        Programme(it.getString("title"), it.optString("description"), now + it.getLong("startMinutes") * 60_000, now + it.getLong("endMinutes") * 60_000)
                    }
                }
            }
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.encodedPath.startsWith("/live/") || url.encodedPath.startsWith("/movie/") || url.encodedPath.startsWith("/series/")) return stream(url.pathSegments)
        if (url.encodedPath != "/player_api.php" && url.encodedPath != "/xmltv.php") return MockResponse().setResponseCode(404)
        if (url.queryParameter("username") != username || url.queryParameter("password") != password) {
            return json(JSONObject().put("user_info", JSONObject().put("auth", 0)))
        }
        if (url.encodedPath == "/xmltv.php") return xmlTv()
        val category = url.queryParameter("category_id")
        val action = url.queryParameter("action")
        if (category == null && action in setOf("get_live_streams", "get_vod_streams", "get_series")) wholeListFailure?.let { return MockResponse().setResponseCode(it) }
        fun List<Stream>.inCategory() = filter { category == null || it.categoryId == category }
        return when (action) {
            null -> json(JSONObject().put("user_info", JSONObject().put("auth", 1).put("username", username).put("status", "Active")))
            "get_live_categories" -> json(categories(liveCategories))
            "get_vod_categories" -> json(categories(movieCategories))
            "get_series_categories" -> json(categories(seriesCategories))
            "get_live_streams" -> json(JSONArray(channels.inCategory().mapIndexed { index, channel ->
                JSONObject().put("num", index + 1).put("name", channel.name).put("stream_id", channel.id)
                    .put("category_id", channel.categoryId).put("stream_icon", "").put("epg_channel_id", channel.epgChannelId)
            }))
            "get_vod_streams" -> json(JSONArray(movies.inCategory().map { movie ->
                JSONObject().put("name", movie.name).put("stream_id", movie.id).put("category_id", movie.categoryId)
                    .put("container_extension", movie.extension).put("rating", "7.5").put("stream_icon", "")
            }))
            "get_series" -> json(JSONArray(series.inCategory().map { show ->
                JSONObject().put("name", show.name).put("series_id", show.id).put("category_id", show.categoryId).put("cover", "")
            }))
            "get_vod_info" -> movies.firstOrNull { it.id == url.queryParameter("vod_id") }?.let { movie ->
                json(JSONObject().put("info", info(movie)).put("movie_data", JSONObject().put("stream_id", movie.id).put("container_extension", movie.extension)))
            } ?: json(JSONArray())
            "get_series_info" -> series.firstOrNull { it.id == url.queryParameter("series_id") }?.let { show ->
                val bySeason = JSONObject()
                // Each episode is listed with container extension "mp4" and an empty info object,
                // whatever was given, while a real panel reports each episode's own extension and
                // details.
                episodes[show.id].orEmpty().groupBy { it.season }.forEach { (season, list) ->
                    bySeason.put(season.toString(), JSONArray(list.map { episode ->
                        JSONObject().put("id", episode.id).put("season", episode.season).put("episode_num", episode.number)
                            .put("title", episode.title).put("container_extension", "mp4").put("info", JSONObject())
                    }))
                }
                json(JSONObject().put("info", info(show)).put("episodes", bySeason))
            } ?: json(JSONArray())
            in guideActions -> {
                // Programmes that have not ended, in time order, up to the limit asked for.
                val now = System.currentTimeMillis()
                val upcoming = guide[url.queryParameter("stream_id")].orEmpty().filter { it.endMs > now }.sortedBy { it.startMs }
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: upcoming.size
                json(JSONObject().put("epg_listings", JSONArray(upcoming.take(limit).map { programme ->
                    JSONObject().put("title", base64(programme.title)).put("description", base64(programme.description))
                        .put("start_timestamp", (programme.startMs / 1000).toString()).put("stop_timestamp", (programme.endMs / 1000).toString())
                })))
            }
            else -> json(JSONArray())
        }
    }

    // The whole guide as XMLTV, under each channel's EPG id.
    private fun xmlTv(): MockResponse {
        val time = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.ROOT)
        fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        // Only programme elements are written, with no channel elements listing the channels,
        // which a real panel's XMLTV includes.
        val programmes = channels.filter { it.epgChannelId.isNotBlank() }.flatMap { channel ->
            guide[channel.id].orEmpty().map {
                "<programme channel=\"${escape(channel.epgChannelId)}\" start=\"${time.format(it.startMs)}\" stop=\"${time.format(it.endMs)}\">" +
                    "<title>${escape(it.title)}</title><desc>${escape(it.description)}</desc></programme>"
            }
        }
        return MockResponse().setHeader("Content-Type", "application/xml")
            .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>${programmes.joinToString("")}</tv>")
    }

    private fun categories(list: List<Category>) =
        JSONArray(list.map { JSONObject().put("category_id", it.id).put("category_name", it.name).put("parent_id", 0) })

    /**
     * Every title gets the same fixed rating of "7.5", whereas a real panel reports each title's
     * own rating.
     */
    private fun info(stream: Stream) = JSONObject().put("name", stream.name).put("plot", stream.plot).put("genre", stream.genre).put("rating", "7.5")

    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    // A line's stream: a minute of silence as 8 kHz mono PCM in a WAV file, for the ids it lists.
    private fun stream(path: List<String>): MockResponse {
        val id = path.last().substringBefore('.')
        val known = (channels + movies).any { it.id == id } || episodes.values.flatten().any { it.id == id }
        if (path.size != 4 || path[1] != username || path[2] != password || !known || id in offAir) return MockResponse().setResponseCode(404)
        val samples = 8_000 * 60
        val wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8_000).putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(okio.Buffer().write(wav.array()))
    }
}

/** The objects of [name]'s array in stubs/standins.json; none when it is missing. */
internal fun JSONObject.list(name: String) = optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
