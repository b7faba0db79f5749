/*
 * Builds authenticated player_api.php URLs from the provisioning's server, username and password,
 * then either streams a downloaded list through a Moshi JsonReader one object at a time, or
 * decodes a single answer into plain maps, lists and scalars. stageType empties a staging type,
 * reads the categories, then gives CatalogLoadRecovery a whole-list load, a per-category load and
 * a reset, and writes each load's remaining batch with upsertAll. The details, episode and
 * classification methods read fields through firstString, which tries several alternative key
 * names in order. In staging, every error except cancellation is wrapped as CatalogStageFailure.
 */
package br.com.torrevia.iptv.data.catalog

import android.content.Context
import android.util.Base64
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import com.squareup.moshi.JsonReader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.source

/**
 * Reads the provider's Xtream Codes API (player_api.php): the live, movie and series lists that a
 * sync stages and publishes into the local catalog, plus details, episodes and guide data on
 * demand.
 */
class XtreamCatalogClient(
    private val context: Context,
    private val http: OkHttpClient,
    val db: TorreViaDatabase,
) {
    /** One type's rows, staged under [stagingType], and the categories published with them. */
    class StagedCatalogType(
        val type: String,
        val stagingType: String,
        val categories: List<CategoryEntity>,
    )

    /**
     * Created on first use, so a client that never classifies anything never builds the index.
     */
    internal val classificationIndex: CatalogClassificationIndex by lazy { CatalogClassificationIndex(context) }
    internal val xmlTv = XmlTvEpgRepository(context, http)
    /**
     * Lists are saved as files under the cache directory before parsing; readList deletes each
     * file once it has been read.
     */
    private val downloads = CatalogResponseDownload(http, File(context.cacheDir, "catalog_downloads"))

    suspend fun syncAll(provisioning: IptvProvisioning, onProgress: suspend (Int, String) -> Unit) =
        syncCatalogStages(provisioning, onProgress, this)

    /**
     * Downloads a type's categories and items into the staging type. A list too large or cut off
     * is loaded again one category at a time.
     */
    suspend fun stageType(
        provisioning: IptvProvisioning,
        typeKey: String,
        categoryAction: String,
        streamAction: String,
        onProgress: suspend (String) -> Unit,
    ): StagedCatalogType = withContext(Dispatchers.IO) {
        // For typeKey "live" this gives "__sync_live". readCatalogItem strips the prefix again, so
        // staged keys already have the published "live:<id>" form while the rows sit under the
        // staging type.
        val stagingType = "__sync_$typeKey"
        // A Ref so that the load lambdas share one counter and reset can set it back to 0.
        val count = Ref.IntRef()
        val batch = ArrayList<CatalogItemEntity>()
        // Passed into every load and emptied on reset. Only categories whose ids end up here are
        // returned at the end, in the order the category list gave them.
        val discovered = LinkedHashSet<String>()
        // Picks the progress reporter for this type. The reporter's numeric argument is dropped,
        // so only the status text reaches onProgress.
        val onItemCount: suspend (Int) -> Unit = { items ->
            val report: suspend (Int, String) -> Unit = { _, status -> onProgress(status) }
            when (typeKey) {
                "live" -> syncAllLiveProgress(items, report)
                "movie" -> syncAllMoviesProgress(items, report)
                else -> syncAllSeriesProgress(items, report)
            }
        }
        try {
            // Starts from an empty staging type, so rows left under it by any earlier run never
            // mix with this one.
            db.catalogDao().clearType(stagingType)
            val categories = ArrayList<CategoryEntity>()
            // The category list takes no extra query parameters. readCategory appends to
            // categories, which the item loads later use for names.
            readList(provisioning, categoryAction, emptyMap()) { reader -> readCategory(reader, categories, typeKey) }
            // Maps category id to name. If the same id appears twice, associate keeps the last
            // name.
            val categoryNames = categories.associate { it.id to it.name }
            // One timestamp for the whole sync, stored as updatedAt on every staged item.
            val syncStartedAt = System.currentTimeMillis()
            // Each load writes whatever the batch still holds after reading, then empties it. This
            // way, one per-category load never carries rows over into the next.
            val load: suspend (Map<String, String>) -> Unit = { query ->
                readList(provisioning, streamAction, query) { reader ->
                    stageTypeLoadResponse(reader, stagingType, syncStartedAt, count, typeKey, batch, discovered, onItemCount, categoryNames)
                }
                db.catalogDao().upsertAll(batch.toList())
                batch.clear()
            }
            // reset removes everything a partial load left behind (staged rows, pending batch,
            // seen categories and the count). A later full or per-category load therefore starts
            // from nothing and does not duplicate rows.
            CatalogLoadRecovery.load(
                categoryIds = categories.map { it.id },
                reset = {
                    db.catalogDao().clearType(stagingType)
                    batch.clear()
                    discovered.clear()
                    count.element = 0
                },
                full = { load(emptyMap()) },
                split = { categoryId -> load(mapOf("category_id" to categoryId)) },
                onFallback = { stageTypeOnItemCount(onItemCount) },
            )
            // Categories without a single item are not published.
            StagedCatalogType(typeKey, stagingType, categories.filter { it.id in discovered })
        } catch (error: Throwable) {
            // Cancellation is rethrown unwrapped, so a cancelled coroutine still ends as cancelled
            // rather than as a stage failure.
            if (error is CancellationException) throw error
            throw CatalogStageFailure(typeKey, error)
        }
    }

    /** Replaces the published rows of each type with its staged rows. */
    suspend fun publishStaged(staged: List<StagedCatalogType>) = syncAllPromoteTypes(ArrayList(staged))

    /**
     * Classifies stored movies and series left from an older classification version. Returns true
     * when any special flag changed.
     */
    suspend fun classifyStoredCatalog(): Boolean = withContext(Dispatchers.IO) {
        // Category names are cached per type for the whole pass, so each type's categories are
        // queried only once, however many batches there are.
        val names = HashMap<String, Map<String, String>>()
        var changed = false
        var previousKeys = emptyList<String>()
        while (true) {
            // Fetches up to 250 rows whose classification version is not the current one.
            val rows = db.catalogDao().unclassified(CatalogClassification.VERSION, 250)
            val keys = rows.map { it.key }
            // A batch that did not move on (rows rewritten meanwhile) ends the pass.
            if (rows.isEmpty() || keys == previousKeys) break
            previousKeys = keys
            val classified = rows.map { row ->
                val categories = names.getOrPut(row.type) { db.categoryDao().all(row.type).associate { it.id to it.name } }
                classificationIndex.classify(row, categories[row.categoryId].orEmpty())
            }
            // Once true, it stays true. The `||` also skips comparing later batches after the
            // first change is found.
            changed = changed || classified.zip(rows).any { (new, old) -> new.specialFlags != old.specialFlags }
            updateClassifications(classified)
        }
        changed
    }

    /** Stores a genre learned from the item's details and classifies the item again with it. */
    suspend fun storeClassificationMetadata(current: CatalogItemEntity, genre: String): Boolean {
        // A blank genre, or one equal to the stored genre, stores nothing and returns false.
        if (genre.isBlank() || genre == current.genre) return false
        val categoryName = db.categoryDao().find(current.type, current.categoryId)?.name.orEmpty()
        val classified = classificationIndex.classify(current.copy(genre = genre), categoryName)
        updateClassifications(listOf(classified))
        // Compares against the classified copy, so the result reflects what classify kept, not the
        // raw genre that was passed in.
        return classified.specialFlags != current.specialFlags || classified.genre != current.genre
    }

    suspend fun fetchMovieDetails(provisioning: IptvProvisioning, item: CatalogItemEntity): MovieDetails {
        // The answer must be an object holding an "info" object. A list, a missing info or any
        // other shape raises CatalogFormatFailure.
        val info = (fetchAny(provisioning, "get_vod_info", "vod_id", item.id) as? Map<*, *>)?.get("info") as? Map<*, *>
            ?: throw CatalogFormatFailure()
        return details(item, info)
    }

    suspend fun fetchSeriesDetails(provisioning: IptvProvisioning, item: CatalogItemEntity): MovieDetails {
        val info = (fetchAny(provisioning, "get_series_info", "series_id", item.id) as? Map<*, *>)?.get("info") as? Map<*, *>
            ?: throw CatalogFormatFailure()
        return details(item, info)
    }

    suspend fun fetchSeriesEpisodes(provisioning: IptvProvisioning, series: CatalogItemEntity): List<SeriesEpisodeEntity> {
        // Unlike fetchSeriesDetails, an answer that is not an object yields no episodes instead of
        // an error.
        val response = fetchAny(provisioning, "get_series_info", "series_id", series.id) as? Map<*, *> ?: return emptyList()
        val now = System.currentTimeMillis()
        // Episodes come grouped by season, either as an object keyed by season or as a list.
        val groups = when (val episodes = response["episodes"]) {
            is Map<*, *> -> episodes.values
            is List<*> -> episodes
            else -> emptyList<Any?>()
        }
        // Season groups that are not lists are dropped. Entries that are not objects, or that have
        // a blank id, are skipped.
        return groups.flatMap { group -> (group as? List<*>).orEmpty() }.mapNotNull { raw ->
            val episode = raw as? Map<*, *> ?: return@mapNotNull null
            val id = firstString(episode, "id")
            if (id.isBlank()) return@mapNotNull null
            val info = episode["info"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
            SeriesEpisodeEntity(
                key = "episode:$id",
                id = id,
                seriesId = series.id,
                seriesTitle = series.title,
                seasonNumber = firstString(episode, "season").toDoubleOrNull()?.toInt() ?: 0,
                episodeNumber = firstString(episode, "episode_num").toDoubleOrNull()?.toInt() ?: 0,
                title = firstString(episode, "title"),
                poster = firstString(info, "movie_image", "cover_big"),
                containerExt = firstString(episode, "container_extension").ifBlank { "mp4" },
                plot = firstString(info, "plot", "description"),
                rating = firstString(info, "rating"),
                releaseDate = firstString(info, "releasedate", "release_date", "air_date"),
                durationText = firstString(info, "duration"),
                updatedAt = now,
            )
        }
    }

    /** One player_api.php call, decoded into maps, lists and scalars. */
    suspend fun fetchAny(
        provisioning: IptvProvisioning,
        action: String,
        idParam: String,
        idValue: String,
        extra: Map<String, String> = emptyMap(),
        timeoutSeconds: Int = 20,
    ): Any? = withContext(Dispatchers.IO) {
        // The id pair is added last, so it replaces any entry with the same name in extra.
        val url = apiUrl(provisioning, action, extra + (idParam to idValue))
        // A derived client that shares the base client's setup; only the call timeout changes.
        // That timeout covers the whole call, including reading the body.
        val client = http.newBuilder().callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw CatalogServerFailure(response.code)
            val body = response.body ?: throw CatalogFormatFailure()
            // readJsonValue produces maps, lists, strings, booleans, null and numbers as Double.
            // This is why firstString handles Double.
            JsonReader.of(body.source()).use { it.readJsonValue() }
        }
    }

    /** Reads one item of a stream list; null when it has no id. */
    internal fun readCatalogItem(reader: JsonReader, stagingType: String, syncStartedAt: Long): CatalogItemEntity? {
        // "__sync_movie" becomes "movie".
        val type = stagingType.removePrefix("__sync_")
        val fields = HashMap<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            // Every field is flattened to text by scalarString: a nested object becomes "", and an
            // array gives its first non-empty scalar. If a name repeats, the last value wins.
            fields[reader.nextName()] = reader.scalarString()
        }
        reader.endObject()
        // stream_id is used first, and series_id only when stream_id is blank. An item with
        // neither gives null and is not staged.
        val id = fields["stream_id"].orEmpty().ifBlank { fields["series_id"].orEmpty() }
        if (id.isBlank()) return null
        // The year comes from year, releaseDate or release_date, cut to four characters, so
        // "2021-05-03" gives "2021". A num of "7" or "7.0" gives channel 7.
        return CatalogItemEntity(
            key = "$type:$id",
            id = id,
            type = stagingType,
            categoryId = fields["category_id"].orEmpty(),
            title = fields["name"].orEmpty().ifBlank { fields["title"].orEmpty() },
            poster = fields["stream_icon"].orEmpty().ifBlank { fields["cover"].orEmpty() },
            backdrop = fields["backdrop_path"].orEmpty(),
            containerExt = fields["container_extension"].orEmpty(),
            rating = fields["rating"].orEmpty(),
            releaseYear = (fields["year"].orEmpty().ifBlank { fields["releaseDate"].orEmpty().ifBlank { fields["release_date"].orEmpty() } }).take(4),
            channelNumber = fields["num"]?.toDoubleOrNull()?.toInt() ?: 0,
            epgChannelId = fields["epg_channel_id"].orEmpty(),
            updatedAt = syncStartedAt,
            genre = fields["genre"].orEmpty(),
        )
    }

    private suspend fun readList(
        provisioning: IptvProvisioning,
        action: String,
        query: Map<String, String>,
        readItem: suspend (JsonReader) -> Unit,
    ) {
        // The whole answer is downloaded to a file first; parsing then reads from disk.
        val file = downloads.download(Request.Builder().url(apiUrl(provisioning, action, query)).build())
        try {
            try {
                JsonReader.of(file.source().buffer()).use { reader ->
                    // Some panels answer an empty list as an object or as null.
                    if (reader.peek() != JsonReader.Token.BEGIN_ARRAY) {
                        reader.skipValueIterative()
                        // Returning inside use still closes the reader, and the outer finally
                        // still deletes the file.
                        return
                    }
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Non-object entries are skipped, so one stray value does not abort the
                        // list.
                        if (reader.peek() == JsonReader.Token.BEGIN_OBJECT) readItem(reader) else reader.skipValueIterative()
                    }
                    reader.endArray()
                }
            } catch (error: com.squareup.moshi.JsonDataException) {
                // Malformed JSON becomes CatalogFormatFailure. Other errors, such as I/O failures
                // while reading, pass through unchanged.
                throw CatalogFormatFailure(error)
            } catch (error: com.squareup.moshi.JsonEncodingException) {
                throw CatalogFormatFailure(error)
            }
        } finally {
            // The file is deleted on success, on the early return and on failure.
            file.delete()
        }
    }

    private fun apiUrl(provisioning: IptvProvisioning, action: String, query: Map<String, String>): HttpUrl {
        // Whitespace and trailing slashes are trimmed before "/player_api.php" is appended. A
        // server that does not parse as an HTTP URL becomes CatalogConnectionFailure.
        val builder = "${provisioning.server.trim().trimEnd('/')}/player_api.php".toHttpUrlOrNull()?.newBuilder()
            ?: throw CatalogConnectionFailure(java.io.IOException("Servidor inválido"))
        // Credentials go in the query string. addQueryParameter encodes each value.
        builder.addQueryParameter("username", provisioning.username)
            .addQueryParameter("password", provisioning.password)
            .addQueryParameter("action", action)
        query.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build()
    }

    /**
     * Title, poster, backdrop, rating and year fall back to the list item's values. Plot, genre,
     * director, cast and trailer are empty when the answer lacks them.
     */
    private fun details(item: CatalogItemEntity, info: Map<*, *>) = MovieDetails(
        id = item.id,
        title = firstString(info, "name", "title").ifBlank { item.title },
        poster = firstString(info, "movie_image", "cover_big", "cover").ifBlank { item.poster },
        backdrop = firstString(info, "backdrop_path").ifBlank { item.backdrop },
        plot = firstString(info, "plot", "description"),
        rating = firstString(info, "rating").ifBlank { item.rating },
        year = firstString(info, "releasedate", "releaseDate", "release_date", "year").take(4).ifBlank { item.releaseYear },
        duration = firstString(info, "duration", "episode_run_time"),
        genre = firstString(info, "genre"),
        director = firstString(info, "director"),
        cast = firstString(info, "cast", "actors"),
        trailerUrl = firstString(info, "youtube_trailer"),
    )
}

/** The programme list of a get_short_epg or get_simple_data_table answer. */
internal fun epgListings(raw: Any?): List<Any?> = when (raw) {
    is Map<*, *> -> raw["epg_listings"] as? List<*> ?: emptyList()
    is List<*> -> raw
    else -> emptyList()
}

/** The first of [keys] with a non-blank value; whole numbers lose the ".0" JSON decoding adds. */
internal fun firstString(map: Map<*, *>, vararg keys: String): String {
    // Keys are tried in the given order. A value that is blank after trimming moves on to the next
    // key.
    for (key in keys) {
        val text = when (val value = map[key]) {
            is String -> value
            is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
            is List<*> -> value.firstOrNull()?.toString().orEmpty()
            null -> ""
            else -> value.toString()
        }.trim()
        if (text.isNotBlank()) return text
    }
    return ""
}

/** Epoch seconds (or milliseconds) or "yyyy-MM-dd HH:mm:ss" in the device zone; 0 when neither. */
internal fun parseEpgTime(value: String): Long {
    val raw = value.trim()
    if (raw.isEmpty()) return 0L
    // A value above 100,000,000,000 is taken as milliseconds. A 10-digit seconds value is
    // multiplied by 1,000.
    raw.toLongOrNull()?.let { return if (it > 100_000_000_000L) it else it * 1_000L }
    // The formatter has no zone set, so it uses the device's default zone. Any parse failure
    // returns 0.
    return runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw)?.time }.getOrNull() ?: 0L
}

/** Guide texts usually come Base64 encoded; anything that is not valid Base64 text stays as is. */
internal fun decodeMaybeBase64(value: String): String {
    val raw = value.trim()
    // A plain four-letter word also passes this filter, so the decode checks below decide whether
    // it is really Base64.
    if (raw.isEmpty() || raw.length % 4 != 0 || !raw.all { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' }) return raw
    val bytes = runCatching { Base64.decode(raw, Base64.DEFAULT) }.getOrNull() ?: return raw
    val decoded = runCatching {
        // A CharsetDecoder reports malformed input by throwing. So bytes that are not valid UTF-8
        // fall back to the raw text instead of being decoded with replacement characters.
        Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
    }.getOrNull() ?: return raw
    // Decoded text with control characters other than newline, carriage return or tab is treated
    // as not text, and the raw value is kept.
    return if (decoded.any { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' }) raw else decoded
}

/** A scalar as text; an array gives its first scalar, an object gives "". */
internal fun JsonReader.scalarString(): String = when (peek()) {
    // Moshi's nextString also accepts numbers, so 12 or 4.5 come back as their text. Null becomes
    // "".
    JsonReader.Token.NULL -> nextNull<Any>().let { "" }
    JsonReader.Token.BOOLEAN -> nextBoolean().toString()
    // Reads the whole array so the reader ends up past it, keeping the first non-empty text. For
    // example, [null, "x"] gives "x".
    JsonReader.Token.BEGIN_ARRAY -> {
        beginArray()
        var first = ""
        while (hasNext()) {
            val text = scalarString()
            if (first.isEmpty()) first = text
        }
        endArray()
        first
    }
    JsonReader.Token.BEGIN_OBJECT -> {
        // The object is skipped whole and yields "".
        skipValueIterative()
        ""
    }
    else -> nextString()
}

/** Skips the next value, however deeply nested, without recursion. */
internal fun JsonReader.skipValueIterative() = skipValue()
