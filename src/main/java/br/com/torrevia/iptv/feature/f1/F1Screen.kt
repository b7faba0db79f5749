/*
 * Shows the F1 season page from one F1Response and keeps the response, a load error and the
 * matching catalog channels in remembered state. A first effect loads the response and resolves
 * its linked channels. A second effect refreshes `now` every second, so the highlighted race, the
 * countdown and channel availability are recomputed as time passes. The page has three columns:
 * next race, channels and calendar; driver standings; team standings. DriverRow, TeamRow, FText
 * and Button are small shared pieces that draw on the panel colour and UltraText.
 */
package br.com.torrevia.iptv.feature.f1

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.data.f1.F1Driver
import br.com.torrevia.iptv.data.f1.F1Repository
import br.com.torrevia.iptv.data.f1.F1Response
import br.com.torrevia.iptv.data.f1.F1Team
import br.com.torrevia.iptv.data.f1.F1Time
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.delay

/**
 * A translucent panel colour shared by the next-race card and Button.
 */
internal val panel = Color(0xCC15171D)

/**
 * The F1 season: the next race with its sessions and the channels that show it, the calendar with
 * winners, and both standings. A channel can be opened only while a session is on.
 */
@Composable
fun F1Screen(
    f1Repository: F1Repository,
    catalogRepository: CatalogRepository,
    firstItemFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester?,
    onOpenItem: (CatalogItemEntity) -> Unit,
    onBackgroundUrl: (String) -> Unit,
) {
    // Stays null until a load succeeds and remains null after a failure, so the "not available"
    // message, which needs a response, does not appear alongside a load error.
    var response by remember { mutableStateOf<F1Response?>(null) }
    var error by remember { mutableStateOf("") }
    var channels by remember { mutableStateOf(emptyList<CatalogItemEntity>()) }
    // Keyed on f1Repository, so the load runs again only when a different repository instance is
    // passed.
    LaunchedEffect(f1Repository) {
        runCatching { f1Repository.load() }
            .onSuccess { loaded ->
                response = loaded
                error = ""
                // The background URL is reported on every successful load, whether or not the
                // season has data.
                onBackgroundUrl(loaded.backgroundUrl)
                // Only links to channels this account's catalog holds can be watched.
                channels = loaded.channels.mapNotNull { runCatching { catalogRepository.findById("live", it.id) }.getOrNull() }
            }
            .onFailure { error = it.message ?: "Não foi possível carregar a F1." }
    }
    // Null both while nothing is loaded and when the loaded response carries no data.
    val data = response?.data
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Loops for as long as the screen is composed; the effect is cancelled at delay when the
    // composable leaves. Each tick changes `now` and recomposes everything that reads it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    // The race to feature is chosen from the calendar at the current `now`; it is null without
    // data.
    val next = data?.let { F1Time.highlighted(it.races, now) }
    Column(Modifier.fillMaxSize().padding(28.dp)) {
        UltraText(if (data != null) "Fórmula 1 • Temporada ${data.season}" else "Fórmula 1", fontSize = 26, bold = true)
        response?.sourceStatus?.message?.takeIf { it.isNotBlank() }?.let { FText(it, size = 12, color = UltraColors.muted) }
        if (error.isNotBlank()) FText(error, color = UltraColors.muted)
        // Shown only after a response arrived, when it has no data or says enabled is false.
        if (response != null && (data == null || response?.enabled == false)) FText("A F1 não está disponível nesta conta.", color = UltraColors.muted)
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(Modifier.weight(1.2f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The next-race card, the "ASSISTIR" header and the channel rows appear only when
                // a race is highlighted.
                next?.let { race ->
                    item {
                        Column(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(12.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            FText("PRÓXIMA ETAPA • ${race.round}", size = 11, color = UltraColors.muted, bold = true)
                            FText(race.name, size = 18, bold = true)
                            FText("${race.circuit} • ${race.country}", size = 12, color = UltraColors.muted)
                            FText(F1Time.display(race.at, race.date), size = 13, bold = true)
                            FText(F1Time.countdown(race.at, now), size = 12, color = UltraColors.muted)
                            race.sessions.forEach { session -> FText("${session.name}: ${F1Time.display(session.at, session.date)}", size = 11) }
                        }
                    }
                    item { FText("ASSISTIR", size = 11, color = UltraColors.muted, bold = true) }
                    // Empty both when the response links no channels and when none of them was
                    // found in the catalog, because failed lookups drop out through runCatching
                    // and mapNotNull.
                    if (channels.isEmpty()) {
                        item { FText("Nenhum canal vinculado disponível nesta conta.", size = 14) }
                    } else {
                        // Rebuilt on every recomposition with watch availability for the current
                        // `now`. A null sidebar requester falls back to FocusRequester.Default.
                        val row = F1ItemContent(channels, F1Time.watchAvailable(race, now, true), onOpenItem, firstItemFocusRequester, sidebarFocusRequester ?: FocusRequester.Default)
                        items(channels.size) { row(this, it) }
                    }
                }
                item { FText("CALENDÁRIO", size = 11, color = UltraColors.muted, bold = true) }
                // Keyed by race id; LazyColumn keys must be unique, so repeated ids in the
                // calendar would fail. The winner is the result whose position is the text "1",
                // giving lines like "3. <name> • <date> • Vencedor: <driver>", with no suffix when
                // none matches.
                items(data?.races.orEmpty(), key = { it.id }) { race ->
                    val winner = race.results.firstOrNull { it.position == "1" }?.name
                    FText("${race.round}. ${race.name} • ${F1Time.display(race.at, race.date)}" + (winner?.let { " • Vencedor: $it" } ?: ""), size = 12)
                }
            }
            val drivers = data?.drivers.orEmpty()
            // remember(drivers) rebuilds the row content only when the standings list changes.
            val driverRow = remember(drivers) { DriverItemContent(drivers, null, null) }
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item { FText("PILOTOS", size = 11, color = UltraColors.muted, bold = true) }
                items(drivers.size) { with(driverRow) { Item(it) } }
            }
            val teams = data?.teams.orEmpty()
            val teamRow = remember(teams) { TeamItemContent(teams, null, null) }
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item { FText("EQUIPES", size = 11, color = UltraColors.muted, bold = true) }
                items(teams.size) { with(teamRow) { Item(it) } }
            }
        }
    }
}

@Composable
internal fun DriverRow(driver: F1Driver) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 28 dp width for the position keeps the names aligned across rows.
        FText("${driver.position}", Modifier.width(28.dp), size = 13, bold = true)
        Column(Modifier.weight(1f)) {
            FText(driver.name, size = 13, bold = true)
            FText(driver.team, size = 10, color = UltraColors.muted)
        }
        // toInt truncates the points, so 12.5 is shown as "12 pts".
        FText("${driver.points.toInt()} pts", size = 12, bold = true)
    }
}

@Composable
internal fun TeamRow(team: F1Team) {
    // The colour is read as hexadecimal without a prefix: "FF8000" gives 0xFF8000, and the OR
    // forces full opacity. Text that does not parse, such as a leading "#" or a blank value, falls
    // back to red.
    val color = team.color.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: UltraColors.red
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        FText("${team.position}", Modifier.width(28.dp), size = 13, bold = true)
        Box(Modifier.size(width = 4.dp, height = 26.dp).background(color))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            FText(team.name, size = 13, bold = true)
            FText(team.drivers, size = 10, color = UltraColors.muted)
        }
        FText("${team.points.toInt()} pts", size = 12, bold = true)
    }
}

/**
 * The defaults are white, 14 and not bold; everything is forwarded to UltraText.
 */
@Composable
internal fun FText(text: String, modifier: Modifier = Modifier, size: Int = 14, color: Color = Color.White, bold: Boolean = false) {
    UltraText(text, modifier, size = size, color = color, bold = bold)
}

@Composable
internal fun Button(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, focusRequester: FocusRequester? = null, nextFocusUp: FocusRequester? = null) {
    // A 44 dp focusable box with a white border when focused. focusUp is wired only when
    // nextFocusUp is given.
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        cornerRadius = 10.dp,
        containerColor = panel,
        focusedBorderColor = Color.White,
        requester = focusRequester,
        focusUp = nextFocusUp,
        contentPadding = PaddingValues(horizontal = 14.dp),
    ) {
        // The label sits at the left edge and is centred vertically.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) { FText(text, size = 13, bold = true) }
    }
}
