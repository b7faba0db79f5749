/*
 * Robolectric tests for the CatalogRepository that the AppContainer from standIns.signedIn builds,
 * with provider data served from standIns.xtream and its server. A test can change that data
 * before calling syncedCatalog, which runs the initial sync for the signed-in provisioning and
 * keeps the container for later use. Together the tests cover when a resync happens,
 * category-by-category reading, guide fallback, kids and anime lists, backend extras, and resume
 * frame upload.
 */
package br.com.torrevia.iptv

import androidx.test.core.app.ApplicationProvider
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.stubs.XtreamStandIn.Category
import br.com.torrevia.iptv.stubs.XtreamStandIn.Programme
import br.com.torrevia.iptv.stubs.XtreamStandIn.Stream
import coil.request.ImageRequest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The catalog as AppContainer builds it, synced from the provider's stand-in. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * As a rule, standIns is set up fresh around each test.
     */
    @get:Rule
    val standIns = StandIns()

    /**
     * Set only by syncedCatalog. Reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var container: AppContainer

    private fun syncedCatalog(): Pair<CatalogRepository, IptvProvisioning> {
        val (signedIn, state) = standIns.signedIn()
        container = signedIn
        // getOrThrow makes a failed initial sync fail the test at this point.
        runBlocking { container.catalogRepository.runInitialSync(state.provisioning).getOrThrow() }
        return container.catalogRepository to state.provisioning
    }

    @Test
    fun aFreshCatalogIsKeptAndANewProvisioningReplacesItsRows() = runBlocking {
        val (catalog, line) = syncedCatalog()
        assertEquals("Resgate no Porto", catalog.findById("movie", "201")?.title)
        // The data changes only after the sync, so the catalog sees it only through a new request
        // to the server.
        standIns.xtream.movies.removeAll { it.id == "201" }
        standIns.xtream.movies += Stream("202", "Maré Alta", "10")
        // Equal request counts before and after show that syncIfNeeded with the same line made no
        // request at all.
        val requests = standIns.xtreamServer.requestCount
        catalog.syncIfNeeded(line)
        assertEquals(requests, standIns.xtreamServer.requestCount)
        // version + 1 makes this a new provisioning. After it, 201 is gone and 202 is present.
        catalog.syncIfNeeded(line.copy(version = line.version + 1))
        assertNull(catalog.findById("movie", "201"))
        assertEquals("Maré Alta", catalog.findById("movie", "202")?.title)
    }

    @Test
    fun aPanelThatCannotListEverythingAtOnceIsReadCategoryByCategory() = runBlocking {
        // Set before syncedCatalog, so the very first sync already receives this status.
        standIns.xtream.wholeListFailure = 503
        val (catalog, _) = syncedCatalog()
        // One title each from live, movie and series must still arrive.
        assertEquals("Canal Notícias", catalog.findById("live", "101")?.title)
        assertEquals("Resgate no Porto", catalog.findById("movie", "201")?.title)
        assertEquals("Vale Sombrio", catalog.findById("series", "301")?.title)
    }

    @Test
    fun theGuideFallsBackFromTheShortGuideToTheDataTableAndThenToXmltv() = runBlocking {
        val now = System.currentTimeMillis()
        // The programme runs from one minute before now to one hour after, so it is on air when it
        // is looked up.
        standIns.xtream.channels += Stream("103", "Canal Filmes", "1", epgChannelId = "filmes.br")
        standIns.xtream.guide["103"] = listOf(Programme("Sessão da Tarde", "", now - 60_000, now + 3_600_000))
        // get_short_epg is removed before the sync, so guide lookups for 101 run without it.
        standIns.xtream.guideActions -= "get_short_epg"
        val (catalog, line) = syncedCatalog()
        // The limit of 4 is above the two titles expected, so exactly two entries must come back.
        assertEquals(listOf("Jornal da Manhã", "Debate"), catalog.scheduleEpg(line, catalog.findById("live", "101")!!, 4).map { it.title })
        // With every guide action cleared, channel 103's programme must still be found.
        standIns.xtream.guideActions.clear()
        assertEquals("Sessão da Tarde", catalog.currentEpg(line, catalog.findById("live", "103")!!)?.title)
    }

    @Test
    fun kidsAndAnimeComeFromTheClassifiedCatalogWithoutAdultTitles() = runBlocking {
        // Category 11, named Infantil, receives three titles for the classified lists to sort.
        standIns.xtream.movieCategories += Category("11", "Infantil")
        standIns.xtream.movies += listOf(Stream("203", "A Viagem de Chihiro (2001)", "11"), Stream("204", "Frozen (2013)", "11"), Stream("205", "Festa XXX", "11"))
        val (catalog, _) = syncedCatalog()
        val kids = catalog.specialMovieItems(AppRoute.KIDS).map { it.id }
        val anime = catalog.specialMovieItems(AppRoute.ANIME).map { it.id }
        // 204 must be in kids but not anime, 203 must be in anime, and 205 must not be in kids.
        assertTrue("204" in kids && "203" in anime)
        assertFalse("204" in anime || "205" in kids)
    }

    @Test
    fun popularSearchesRatingsAndCastComeFromTheBackend() = runBlocking {
        val (catalog, line) = syncedCatalog()
        // The heartbeat reports playback of the title, after which popularSearch must return
        // exactly 201.
        container.sessionRepository.heartbeat("movies", "movie", "Resgate no Porto", "playing")
        assertEquals(listOf("201"), catalog.popularSearch().map { it.id })
        // enrichRatings returns ratings keyed as type:id. The next line shows the stored row was
        // updated too.
        assertEquals(mapOf("series:301" to "8.4"), catalog.enrichRatings(listOf(catalog.findById("series", "301")!!)))
        assertEquals("8.4", catalog.findById("series", "301")?.rating)
        val movie = catalog.findById("movie", "201")!!
        // movieExtras takes the movie together with its details, and the cast must list exactly
        // "Ana Lima".
        assertEquals(listOf("Ana Lima"), catalog.movieExtras(movie, catalog.movieDetails(line, movie)).castMembers.map { it.name })
    }

    @Test
    fun aResumeFrameIsUploadedAndThePosterLoadsItFromTheBackend() {
        val (catalog, _) = syncedCatalog()
        // A four-byte payload, compared byte for byte with what is served.
        val jpeg = byteArrayOf(-1, -40, -1, -39)
        val row = WatchProgressEntity("movie:201", "movie", "Resgate no Porto", positionMs = 30_000, durationMs = 60_000, updatedAt = 1, contentId = "201")
        catalog.uploadResumeFrame(row.toTarget(""), row.positionMs, 1, jpeg)
        // The cast fails the test if the model is not an ImageRequest.
        val image = catalog.resumeFrameModel(ApplicationProvider.getApplicationContext(), row) as ImageRequest
        // The request copies the model's URL and headers, so the server sees what the image loader
        // would send.
        val request = Request.Builder().url(image.data as String).headers(image.headers).build()
        var served: ByteArray? = null
        // Polls for up to five seconds, 50 ms apart, so the assertion does not depend on the first
        // request already finding the frame.
        val deadline = System.currentTimeMillis() + 5_000
        while (served == null && System.currentTimeMillis() < deadline) {
            // use closes each response. An unsuccessful status yields null, so the loop tries
            // again.
            served = OkHttpClient().newCall(request).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
            if (served == null) Thread.sleep(50)
        }
        // When the deadline passes with nothing served, served is still null and this comparison
        // fails.
        assertArrayEquals(jpeg, served)
    }
}
