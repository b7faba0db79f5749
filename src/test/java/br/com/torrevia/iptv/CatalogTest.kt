package br.com.torrevia.iptv

import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.stubs.XtreamStandIn.Category
import br.com.torrevia.iptv.stubs.XtreamStandIn.Programme
import br.com.torrevia.iptv.stubs.XtreamStandIn.Stream
import kotlinx.coroutines.runBlocking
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
    @get:Rule
    val standIns = StandIns()

    private fun syncedCatalog(): Pair<CatalogRepository, IptvProvisioning> {
        val (container, state) = standIns.signedIn()
        runBlocking { container.catalogRepository.runInitialSync(state.provisioning).getOrThrow() }
        return container.catalogRepository to state.provisioning
    }

    @Test
    fun aFreshCatalogIsKeptAndANewProvisioningReplacesItsRows() = runBlocking {
        val (catalog, line) = syncedCatalog()
        assertEquals("Resgate no Porto", catalog.findById("movie", "201")?.title)
        standIns.xtream.movies.removeAll { it.id == "201" }
        standIns.xtream.movies += Stream("202", "Maré Alta", "10")
        val requests = standIns.xtreamServer.requestCount
        catalog.syncIfNeeded(line)
        assertEquals(requests, standIns.xtreamServer.requestCount)
        catalog.syncIfNeeded(line.copy(version = line.version + 1))
        assertNull(catalog.findById("movie", "201"))
        assertEquals("Maré Alta", catalog.findById("movie", "202")?.title)
    }

    @Test
    fun theGuideFallsBackFromTheShortGuideToTheDataTableAndThenToXmltv() = runBlocking {
        val now = System.currentTimeMillis()
        standIns.xtream.channels += Stream("103", "Canal Filmes", "1", epgChannelId = "filmes.br")
        standIns.xtream.guide["103"] = listOf(Programme("Sessão da Tarde", "", now - 60_000, now + 3_600_000))
        standIns.xtream.guideActions -= "get_short_epg"
        val (catalog, line) = syncedCatalog()
        assertEquals(listOf("Jornal da Manhã", "Debate"), catalog.scheduleEpg(line, catalog.findById("live", "101")!!, 4).map { it.title })
        standIns.xtream.guideActions.clear()
        assertEquals("Sessão da Tarde", catalog.currentEpg(line, catalog.findById("live", "103")!!)?.title)
    }

    @Test
    fun kidsAndAnimeComeFromTheClassifiedCatalogWithoutAdultTitles() = runBlocking {
        standIns.xtream.movieCategories += Category("11", "Infantil")
        standIns.xtream.movies += listOf(Stream("203", "A Viagem de Chihiro (2001)", "11"), Stream("204", "Frozen (2013)", "11"), Stream("205", "Festa XXX", "11"))
        val (catalog, _) = syncedCatalog()
        val kids = catalog.specialMovieItems(AppRoute.KIDS).map { it.id }
        val anime = catalog.specialMovieItems(AppRoute.ANIME).map { it.id }
        assertTrue("204" in kids && "203" in anime)
        assertFalse("204" in anime || "205" in kids)
    }
}
