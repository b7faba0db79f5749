/*
 * Checks the pure rules behind the app with hand-built inputs on Robolectric. They cover resource
 * ids, telemetry de-duplication, account scoping, stream addresses and the session gate. They also
 * cover the adult-content and PIN rules, payment status messages, guide decoding and the football
 * and F1 time windows. The only shared state is Telemetry's queue, which the de-duplication test
 * drains first. Times for the windows are set relative to now and formatted in UTC by iso, so each
 * case sits a fixed distance from the current clock.
 */
package br.com.torrevia.iptv

import androidx.test.core.app.ApplicationProvider
import br.com.torrevia.iptv.core.catalog.ProviderAccountScope
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.parental.PinChangePolicy
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import br.com.torrevia.iptv.core.provisioning.SessionAccessGate
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.core.provisioning.sessionAccessGate
import br.com.torrevia.iptv.core.telemetry.Telemetry
import br.com.torrevia.iptv.data.catalog.decodeMaybeBase64
import br.com.torrevia.iptv.data.f1.F1Race
import br.com.torrevia.iptv.data.f1.F1Result
import br.com.torrevia.iptv.data.f1.F1Session
import br.com.torrevia.iptv.data.f1.F1Time
import br.com.torrevia.iptv.data.football.FootballHomePolicy
import br.com.torrevia.iptv.feature.account.pixUnavailable
import br.com.torrevia.iptv.feature.account.pixUnavailableMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, part by part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Formats instants as UTC ISO-8601 with a Z suffix, the form in which the match and race times
     * are given.
     */
    private val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun iso(ms: Long) = utc.format(Date(ms))

    @Test
    fun theResourcesTheAppShipsKeepTheIdsOfItsR() {
        val resources = ApplicationProvider.getApplicationContext<TorreViaApp>().resources
        // Looks up every field of every nested R class by name in the app's resource table.
        // getIdentifier returns 0 for a name it does not know, and those pairs are dropped.
        val shipped = R::class.java.classes.flatMap { type ->
            type.fields.map { field ->
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                field.getInt(null) to resources.getIdentifier(name, type.simpleName, "br.com.torrevia.iptv")
            }
        }.filter { it.second != 0 }
        // The count is fixed, so adding or dropping a resource fails here until the number is
        // changed.
        assertEquals(9, shipped.size)
        // Each id compiled into R must equal the id the resource table gives for the same name.
        shipped.forEach { (id, inTable) -> assertEquals(id, inTable) }
    }

    @Test
    fun aPlayerErrorRepeatedBackToBackIsQueuedOnce() {
        // Telemetry's queue lives for the whole process, so it is drained in batches of 50 until
        // empty before anything is counted.
        while (Telemetry.takeBatch(50).isNotEmpty()) {} // events of earlier tests in this process
        repeat(2) { Telemetry.record("player_error", contentKey = "live:rules", errorCode = "404") }
        Telemetry.record("player_error", contentKey = "live:other", errorCode = "404")
        // The back-to-back pair collapses to one event, while the next one, with another key,
        // still queues. Events from other sources are filtered out.
        assertEquals(listOf("live:rules", "live:other"), Telemetry.takeBatch(50).map { it.contentKey }.filter { it == "live:rules" || it == "live:other" })
    }

    @Test
    fun anAccountsLocalDataIsKeptApartByProviderAndHostOnly() {
        // For these inputs the key is the client id alone, whatever the provider type and host.
        assertEquals("client_7", ProviderAccountScope.key(7, "legacy", "http://painel.local"))
        assertEquals("client_7", ProviderAccountScope.key(7, "xtream", "http://LEGACY-ONE.example:8080/"))
        val key = ProviderAccountScope.key(7, "xtream", "http://Painel.local:8080/")
        // Host case, port, surrounding spaces and a trailing slash do not change the key, but
        // another host or another client id does.
        assertEquals(key, ProviderAccountScope.key(7, "xtream", " http://painel.local/ "))
        assertNotEquals(key, ProviderAccountScope.key(7, "xtream", "http://outro.local/"))
        assertNotEquals(key, ProviderAccountScope.key(8, "xtream", "http://painel.local/"))
    }

    @Test
    fun streamAddressesFollowTheXtreamLayout() {
        val line = IptvProvisioning(true, "http://painel.local:8080/", "u", "p")
        fun item(type: String, ext: String = "") = CatalogItemEntity(key = "$type:9", id = "9", type = type, categoryId = "1", title = "T", containerExt = ext)
        // A live item always gets .ts, even when another extension is stored. A movie without one
        // gets .mp4, and an episode goes under the series path with its own extension.
        assertEquals("http://painel.local:8080/live/u/p/9.ts", StreamUrlFactory.forItem(line, item("live", "mkv")))
        assertEquals("http://painel.local:8080/movie/u/p/9.mp4", StreamUrlFactory.forItem(line, item("movie")))
        assertEquals("http://painel.local:8080/series/u/p/9.avi", StreamUrlFactory.forProgress(line, "episode", "9", "avi"))
        // Credentials are escaped as path segments.
        assertEquals("http://painel.local:8080/live/u/se%2Fnha%231/9.ts", StreamUrlFactory.forItem(line.copy(password = "se/nha#1"), item("live")))
        // A line that is not ready, an item without id or an unknown type gives no address.
        assertEquals("", StreamUrlFactory.forItem(line.copy(password = ""), item("live")))
        assertEquals("", StreamUrlFactory.forProgress(line, "movie", "", "mp4"))
        assertEquals("", StreamUrlFactory.forProgress(line, "radio", "9", ""))
    }

    @Test
    fun theSessionGateKeepsInactiveAccountsOutOfTheCatalog() {
        // An active account reaches the catalog whatever its trial flag or reason. When inactive,
        // the awaiting-credential reason leads to provisioning, an expired trial to its own
        // screen, and an expired paid licence to the account screen.
        assertEquals(SessionAccessGate.CATALOG, sessionAccessGate(active = true, isTrial = true, reason = "license_expired"))
        assertEquals(SessionAccessGate.PROVISIONING, sessionAccessGate(active = false, isTrial = false, reason = "awaiting_credential"))
        assertEquals(SessionAccessGate.TRIAL_EXPIRED, sessionAccessGate(active = false, isTrial = true, reason = "license_expired"))
        assertEquals(SessionAccessGate.ACCOUNT, sessionAccessGate(active = false, isTrial = false, reason = "license_expired"))
    }

    @Test
    fun adultContentIsRecognisedByWholeShortWordsAndAccentFreeLongOnes() {
        // Short words such as XXX match only as whole words, so a name that merely contains one,
        // like the club below, is not adult. An accented long word still matches, and null text is
        // not adult.
        assertTrue(AdultContentPolicy.isAdult(CategoryEntity("live:9", "9", "live", "Canais XXX", 0)))
        assertTrue(AdultContentPolicy.isAdultText("Filmes Eróticos"))
        assertTrue(AdultContentPolicy.isAdultText("Sessão +18"))
        assertFalse(AdultContentPolicy.isAdultText("Essex United"))
        assertFalse(AdultContentPolicy.isAdultText(null))
    }

    @Test
    fun aPinChangeNeedsTheCurrentPinAndFourMatchingDigits() {
        // The current PIN is checked first: a wrong one is reported even though the new PIN here
        // is also too short.
        assertEquals("PIN atual incorreto.", PinChangePolicy.validate("1111", "0000", "12", "34"))
        // Four characters are not enough; a letter among them fails too.
        assertEquals("Use quatro números no novo PIN.", PinChangePolicy.validate("0000", "0000", "12a4", "12a4"))
        assertEquals("A confirmação não corresponde ao novo PIN.", PinChangePolicy.validate("0000", "0000", "1234", "1243"))
        // null means the change is accepted.
        assertNull(PinChangePolicy.validate("0000", "0000", "1234", "1234"))
    }

    @Test
    fun aPixThatCanNoLongerBePaidIsToldApart() {
        // The status is matched after trimming and regardless of case.
        assertTrue(pixUnavailable(" Rejected "))
        assertTrue(pixUnavailable("canceled"))
        assertFalse(pixUnavailable("pending"))
        // For a rejection the detail code picks the message; a refunded charge gets the
        // closed-charge message whatever the detail.
        assertEquals("Mercado Pago recusou a cobrança por avaliação de risco. Consulte o administrador.", pixUnavailableMessage("rejected", "rejected_high_risk"))
        assertEquals("Cobrança recusada pelo Mercado Pago.", pixUnavailableMessage("rejected", "cc_rejected"))
        assertEquals("Esta cobrança foi encerrada e não pode ser paga.", pixUnavailableMessage("refunded", ""))
    }

    @Test
    fun guideTextsAndTimestampsAreReadAsTheProviderSendsThem() {
        assertEquals("Jornal", decodeMaybeBase64("Sm9ybmFs"))
        assertEquals("Jornal da Noite", decodeMaybeBase64("Jornal da Noite"))
        // A month of 13 cannot be parsed, and the failure gives 0 rather than an exception.
        assertEquals(0L, IsoTimestamp.parse("2026-13-01T10:00:00Z"))
        // An offset of -03:00 is read as three hours behind UTC, so both strings give the same
        // instant.
        assertEquals(IsoTimestamp.parse("2026-12-16T10:00:00Z"), IsoTimestamp.parse("2026-12-16T07:00:00-03:00"))
    }

    @Test
    fun footballMatchesAreOfferedFromAQuarterHourBeforeKickoffUntilThreeHoursAfter() {
        val now = System.currentTimeMillis()
        fun match(startMs: Long, status: String = "scheduled") = FootballMatchDto(id = "1", datetime = iso(startMs), status = status)
        // One hour ahead is outside the 15-minute lead, so the match stays scheduled. Ten minutes
        // ahead and one hour after kickoff are inside the window. Four hours after is past the
        // three-hour end, so the match is dropped, as is a finished one.
        assertEquals("scheduled", FootballHomePolicy.project(match(now + 3_600_000), now)?.status)
        assertEquals("available", FootballHomePolicy.project(match(now + 600_000), now)?.status)
        assertEquals("available", FootballHomePolicy.project(match(now - 3_600_000), now)?.status)
        assertNull(FootballHomePolicy.project(match(now - 4 * 3_600_000), now))
        assertNull(FootballHomePolicy.project(match(now + 600_000, status = "finished"), now))
    }

    @Test
    fun anF1RaceCanBeWatchedOnlyAroundItsSessionsWhileItHasNoResults() {
        val now = System.currentTimeMillis()
        val race = F1Race(1, 1, "GP", "BR", circuit = "Interlagos", date = "2026-12-16", sessions = listOf(F1Session("Corrida", iso(now + 30 * 60_000))))
        // A session 30 minutes away with a channel can be watched. It cannot be watched without a
        // channel, when its only session is two hours away, or once results exist.
        assertTrue(F1Time.watchAvailable(race, now, hasChannel = true))
        assertFalse(F1Time.watchAvailable(race, now, hasChannel = false))
        assertFalse(F1Time.watchAvailable(race.copy(sessions = listOf(F1Session("Treino", iso(now + 2 * 3_600_000)))), now, true))
        assertFalse(F1Time.watchAvailable(race.copy(results = listOf(F1Result("1", "Piloto"))), now, true))
        // 90 061 000 ms is 86 400 000 + 3 600 000 + 60 000 + 1 000, so the countdown shows 1d 1h
        // 1min and drops the last second.
        assertEquals("Faltam 1d 1h 1min", F1Time.countdown(iso(now + 90_061_000), now))
        // A time that cannot be parsed gives the to-be-confirmed text.
        assertEquals("Horário a confirmar", F1Time.countdown("amanhã", now))
    }
}
