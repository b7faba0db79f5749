package br.com.torrevia.iptv.data.football

import android.graphics.Bitmap
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

@Singleton
class FootballRepository @Inject constructor(
    private val competitionsApi: FootballCompetitionsApi,
    private val matchesApi: FootballMatchesApi,
    private val adminDataApi: FootballAdminDataApi,
    private val footballLiveRepository: FootballLiveRepository,
    private val footballDigitalPosterFactory: FootballDigitalPosterFactory,
) {

    private val posterCacheMutex = Mutex()
    private val posterCache = mutableMapOf<String, Bitmap?>()
    private val posterCacheOrder = ArrayDeque<String>()

    /**
     * The home refresh finishes before the parallel month work starts. coroutineScope rethrows the
     * first child failure and cancels the other children.
     */
    suspend fun prewarm() = coroutineScope {
        home(forceRefresh = true)
        val currentMonth = footballCurrentMonthIso()
        val currentScheduleWork = async {
            schedule(currentMonth)
            calendar(competitionId = 0, month = currentMonth, showLoading = false, forceRefresh = false)
        }
        val snapWork = async {
            accessSnap()
            calendar(competitionId = 0, month = FOOTBALL_SNAP_CALENDAR_MONTH_ISO, showLoading = false, forceRefresh = false)
        }
        val otherMonthWork = footballMonthWindow()
            .filter { it != currentMonth }
            .map { monthIso ->
                async {
                    schedule(monthIso)
                    calendar(competitionId = 0, month = monthIso, showLoading = false, forceRefresh = false)
                }
            }
        currentScheduleWork.await()
        snapWork.await()
        otherMonthWork.forEach { it.await() }
        Unit
    }

    // Months from one before to three after the current one, formatted as yyyy-MM.
    private fun footballMonthWindow(): List<String> {
        // Locale.US keeps the digits in yyyy-MM form whatever the device locale is.
        val formatter = SimpleDateFormat("yyyy-MM", Locale.US)
        return listOf(-1, 0, 1, 2, 3).map { offset ->
            Calendar.getInstance().apply {
                set(Calendar.DAY_OF_MONTH, 1)
                add(Calendar.MONTH, offset)
            }.let { formatter.format(it.time) }
        }.distinct()
    }

    /**
     * Built only from the row, with no network call, so the detail list fields start empty.
     */
    fun instantDetail(row: FootballMatchUi): FootballMatchDetailUi =
        FootballMatchDetailUi(
            matchId = row.match.league.id ?: 0,
            matchRow = row,
            players = emptyList(),
            history = emptyList(),
            highlights = emptyList(),
            source = "",
        )

    /**
     * The default is computed at each call. When no competition is known it becomes 0, and then
     * only the schedule is checked.
     */
    suspend fun prewarmSecondary(competitionId: Int = cachedCompetitions().firstOrNull()?.id ?: 0) {
        val currentMonth = footballCurrentMonthIso()
        val scheduleReady = isScheduleFresh(currentMonth)
        val calendarReady = competitionId <= 0 || isCalendarFresh(competitionId, currentMonth)
        val standingsReady = competitionId <= 0 || isStandingsFresh(competitionId)
        // When everything is already fresh, this returns without starting any work.
        if (scheduleReady && calendarReady && standingsReady) return
        // Each async here is not awaited directly, but coroutineScope still waits for all of them
        // and fails if any one fails.
        coroutineScope {
            if (!scheduleReady) {
                async { schedule(currentMonth) }
            }
            if (competitionId > 0 && !calendarReady) {
                async {
                    calendar(
                        competitionId = competitionId,
                        month = currentMonth,
                        showLoading = false,
                        forceRefresh = false,
                    )
                }
            }
            if (competitionId > 0 && !standingsReady) {
                async {
                    standings(
                        competitionId = competitionId,
                        showLoading = false,
                    )
                }
            }
            Unit
        }
    }

    /**
     * Reads the cached list first, treating a failure as empty. The remote call runs only when
     * forced or when that list is empty. A remote failure falls back to the cached list if it has
     * items, otherwise it returns the error.
     */
    suspend fun competitions(forceRefresh: Boolean = false): Result<List<FootballCompetitionDto>> = withContext(Dispatchers.IO) {
        val cached = runCatching {
            competitionsApi.getCompetitions(forceRefresh = false).data.orEmpty()
        }.getOrDefault(emptyList())
        val remote = if (cached.isNotEmpty() && !forceRefresh) {
            emptyList()
        } else {
            runCatching {
                competitionsApi.getCompetitions(forceRefresh = forceRefresh).data.orEmpty()
            }.getOrElse {
                if (cached.isNotEmpty()) {
                    return@withContext Result.success(cached)
                }
                return@withContext Result.failure(it)
            }
        }
        // A successful but empty remote reply also falls back to the cached list.
        val items = remote.ifEmpty { cached }
        Result.success(items)
    }
}
