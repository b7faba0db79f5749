/*
 * Opens TorreViaDatabase through its create factory on Robolectric's SQLite and checks three
 * things. A file built by hand with the version-one tables must migrate without losing its rows.
 * The watch-progress and favourite queries must filter and order rows as the screens need them.
 * The guide query must pick the programme on air. Each test opens its own file name and closes the
 * database at the end, so no test reads another's rows.
 */
package br.com.torrevia.iptv

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import br.com.torrevia.iptv.core.database.EpgEntity
import br.com.torrevia.iptv.core.database.FavoriteEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The database as AppContainer opens it, on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<TorreViaApp>()

    @Test
    fun aVersionOneFileIsMigratedToTheCurrentSchemaKeepingItsRows() {
        // parentFile?.mkdirs() creates the databases directory before SQLite opens the file, in
        // case the sandbox has none yet.
        val file = app.getDatabasePath("old.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE categories (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`key`))")
            db.execSQL("CREATE INDEX index_categories_type_sortOrder ON categories (type, sortOrder)")
            db.execSQL("CREATE TABLE catalog_items (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `backdrop` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `rating` TEXT NOT NULL, `releaseYear` TEXT NOT NULL, `channelNumber` INTEGER NOT NULL, `epgChannelId` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
            db.execSQL("CREATE INDEX index_catalog_items_type_categoryId ON catalog_items (type, categoryId)")
            db.execSQL("CREATE INDEX index_catalog_items_type_updatedAt ON catalog_items (type, updatedAt)")
            db.execSQL("CREATE TABLE watch_progress (`contentKey` TEXT NOT NULL, `contentType` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`contentKey`))")
            db.execSQL("CREATE TABLE epg (`channelId` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`channelId`, `startMs`))")
            db.execSQL("CREATE INDEX index_epg_channelId_startMs_endMs ON epg (channelId, startMs, endMs)")
            // There are two live rows: one the provider numbered 7, and one with channel number 0,
            // which the migration must leave at 0.
            db.execSQL("INSERT INTO catalog_items VALUES ('live:7', '7', 'live', '1', 'Canal Sete', '', '', 'ts', '', '', 7, '', 1)")
            db.execSQL("INSERT INTO catalog_items VALUES ('live:8', '8', 'live', '1', 'Canal Oito', '', '', 'ts', '', '', 0, '', 1)")
            // A movie stopped one minute into ten; the migration must keep positionMs, which is
            // read back as 60 000 after the upgrade.
            db.execSQL("INSERT INTO watch_progress VALUES ('movie:5', 'movie', 'Filme', '', 60000, 600000, 1)")
            // Setting version writes SQLite's user_version, and that is what marks the file as
            // version one so the opener migrates it to the current schema.
            db.version = 1
        }
        // Opening the existing file by name is what runs the migration; nothing here creates the
        // tables again.
        val database = TorreViaDatabase.create(app, "old.db")
        runBlocking {
            // Channels numbered by the provider keep that number as their order; unnumbered ones stay at 0.
            assertEquals(listOf(7, 0), database.catalogDao().findByKeys(listOf("live:7", "live:8")).sortedBy { it.key }.map { it.providerOrder })
            assertEquals(60_000L, database.progressDao().find("movie:5")?.positionMs)
            // Writing a favourite only works if the migration created the favourites table, so
            // this call fails the test if it did not.
            database.favoriteDao().upsert(FavoriteEntity("movie:5", "movie", "5", "Filme"))
        }
        database.close()
    }

    @Test
    fun continueWatchingHistoryAndFavoritesLeaveOutWhatTheyShould() = runBlocking {
        val database = TorreViaDatabase.create(app, "rows.db")
        val progress = database.progressDao()
        // Builds a progress row whose title is its key. The defaults give a ten-minute movie that
        // is not adult, not completed and updated at 1, so each listed row differs only in the
        // case it tests.
        fun row(key: String, position: Long, duration: Long = 600_000, type: String = "movie", adult: Boolean = false, completed: Boolean = false, at: Long = 1) =
            WatchProgressEntity(key, type, key, positionMs = position, durationMs = duration, updatedAt = at, isAdult = adult, completed = completed)
        listOf(
            row("movie:1", 60_000, at = 5),
            row("episode:2", 120_000, type = "episode", at = 6),
            row("movie:3", 5_000), // barely started
            row("movie:4", 580_000), // in its last 30 seconds
            row("movie:5", 60_000, completed = true),
            row("movie:6", 60_000, adult = true),
            row("live:7", 60_000, type = "live"),
            row("movie:8", 60_000, duration = 0, at = 4), // length unknown
        ).forEach { progress.upsert(it) }
        // Continue watching leaves out the barely started, nearly finished, completed, adult and
        // live rows, but keeps the row whose duration is 0. What remains comes newest first by
        // updatedAt: 6, 5, then 4.
        assertEquals(listOf("episode:2", "movie:1", "movie:8"), progress.observeContinueWatchingCandidates().first().map { it.contentKey })
        // History keeps 6 of the 8 rows, so it filters less than continue watching, and the limit
        // of 10 cuts nothing here.
        assertEquals(6, progress.observeHistory(10).first().size)
        progress.deleteLiveRows()
        assertNull(progress.find("live:7"))

        val favorites = database.favoriteDao()
        favorites.upsert(FavoriteEntity("movie:1", "movie", "1", "Filme", updatedAt = 1))
        favorites.upsert(FavoriteEntity("movie:6", "movie", "6", "Reservado", isAdult = true, updatedAt = 2))
        // observeSafe drops the favourite marked adult and keeps only the other one.
        assertEquals(listOf("movie:1"), favorites.observeSafe().first().map { it.contentKey })
        database.close()
    }

    @Test
    fun theGuideGivesTheProgrammeOnAirAndWhatFollows() = runBlocking {
        val database = TorreViaDatabase.create(app, "epg.db")
        val epg = database.epgDao()
        // Three back-to-back programmes on channel c; their shared edges at 100 and 200 test which
        // side of a boundary counts.
        epg.upsertAll(listOf(EpgEntity("c", 0, 100, "Antes", ""), EpgEntity("c", 100, 200, "Agora", ""), EpgEntity("c", 200, 300, "Depois", "")))
        // At 100 the programme starting at 100 is on air, not the one ending there: the start
        // counts as inside and the end as outside.
        assertEquals("Agora", epg.now("c", 100)?.title)
        // At 300 the last programme has just ended and nothing follows, so there is no current
        // programme.
        assertNull(epg.now("c", 300))
        // The schedule from 100 starts with the programme on air and lists what follows. It stops
        // at the two that exist, even though the limit is 5.
        assertEquals(listOf("Agora", "Depois"), epg.schedule("c", 100, 5).map { it.title })
        database.close()
    }
}
