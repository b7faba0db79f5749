package br.com.torrevia.iptv.stubs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's own backend (api/v1 and api/football), which a test run cannot reach.
 *
 * - Sign-in works for the accounts put into it, and hands out the IPTV line of [xtreamServer].
 *   Each account holds at most [maxDevices] devices: another one gets a switch challenge, and
 *   switching removes a device and ends its sessions.
 * - Heartbeats and telemetry events of signed-in devices are kept; the titles they report
 *   playing make the popular searches.
 * - Ratings, synopsis, cast, trailers and an actor's titles come from [titles].
 * - Uploaded resume frames are kept and served back to the account that sent them.
 * - Licences are always refused: every account answers inactive with "license_expired", no trial
 *   is offered, and the courtesy renewal is turned down.
 * - Billing answers unpaid: a Pix is created and stays pending.
 * - Seek thumbnails, cut from the video on the real server, are answered as disabled.
 * - Football and F1 answer from the fixtures, season and channels put into it; a league's
 *   table is worked out from its matches with a score.
 * [fromData] fills it from stubs/standins.json.
 */
class BackendStandIn(private val xtreamServer: String, private val xtreamUser: String, private val xtreamPassword: String) : Dispatcher() {
    data class Plan(val id: Int, val name: String, val price: Double, val days: Int)
    data class Match(
        val id: String, val home: String, val away: String, val league: String, val kickoffMs: Long, val channelIds: List<String>,
        val homeGoals: Int? = null, val awayGoals: Int? = null,
    )
    data class Version(val code: Int, val name: String)
    data class Person(val id: Int, val name: String, val character: String)
    data class Title(val rating: String = "", val synopsis: String = "", val year: String = "", val cast: List<Person> = emptyList(), val trailer: String = "")

    val accounts = mutableMapOf<String, String>()
    val plans = mutableListOf<Plan>()
    val matches = mutableListOf<Match>()
    var f1Overview: JSONObject? = null
    var latestVersion: Version? = null
    var startupBanner: JSONObject? = null
    var maxDevices = 2
    /** What the backend knows of titles, by title: ratings, synopsis, cast and trailer. */
    val titles = mutableMapOf<String, Title>()
    val heartbeats = mutableListOf<String>()
    private val viewers = mutableMapOf<Pair<String, String>, MutableSet<String>>()
    private val frames = mutableMapOf<String, okio.ByteString>()
    val telemetryEvents = mutableListOf<JSONObject>()
    private val devices = mutableMapOf<String, MutableList<String>>()
    private val challenges = mutableMapOf<String, Pair<String, String>>()
    private val sessions = mutableMapOf<String, String>()
    private val sessionDevices = mutableMapOf<String, String>()
    private val payments = mutableMapOf<Int, JSONObject>()
    private val profiles = mutableMapOf<String, JSONObject>()

    companion object {
        /**
         * A backend for the line of [data]'s "xtream" part, served at [xtreamServer], with the accounts, plans,
         * titles, matches, F1 overview, version and banner of its "backend" part; times there are minutes or
         * days from now.
         */
        fun fromData(data: JSONObject, xtreamServer: String): BackendStandIn {
            val line = data.getJSONObject("xtream")
            val backend = data.getJSONObject("backend")
            fun JSONObject.strings(name: String) = optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
            val now = System.currentTimeMillis()
            return BackendStandIn(xtreamServer, line.getString("username"), line.getString("password")).apply {
                maxDevices = backend.optInt("maxDevices", maxDevices)
                backend.list("accounts").forEach { account ->
                    accounts[account.getString("user")] = account.getString("password")
                    account.strings("devices").takeIf { it.isNotEmpty() }?.let { devices[account.getString("user")] = it.toMutableList() }
                }
                plans += backend.list("plans").map { Plan(it.getInt("id"), it.getString("name"), it.getDouble("price"), it.getInt("days")) }
                backend.optJSONObject("titles")?.let { known ->
                    known.keys().forEach { title ->
                        val it = known.getJSONObject(title)
                        titles[title] = Title(it.optString("rating"), it.optString("synopsis"), it.optString("year"),
                            it.list("cast").map { person -> Person(person.getInt("id"), person.getString("name"), person.optString("character")) }, it.optString("trailer"))
                    }
                }
                matches += backend.list("matches").map {
                    Match(it.getString("id"), it.getString("home"), it.getString("away"), it.getString("league"), now + it.getLong("kickoffMinutes") * 60_000,
                        it.strings("channels"), if (it.has("homeGoals")) it.getInt("homeGoals") else null, if (it.has("awayGoals")) it.getInt("awayGoals") else null)
                }
                f1Overview = backend.optJSONObject("f1Overview")?.also { overview ->
                    overview.optJSONObject("data")?.list("races")?.forEach { race ->
                        val at = format("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(Date(now + race.getLong("inDays") * 86_400_000L))
                        race.put("date", at.take(10)).put("at", at)
                    }
                }
                latestVersion = backend.optJSONObject("latestVersion")?.let { Version(it.getInt("code"), it.getString("name")) }
                startupBanner = backend.optJSONObject("startupBanner")
            }
        }

        private fun format(pattern: String, zone: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone(zone) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val raw = request.body.readByteString()
        val form = if (request.getHeader("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")) {
            "http://form/?${raw.utf8()}".toHttpUrl()
        } else {
            url
        }
        val user = sessions[request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")]
        return when (url.encodedPath) {
            "/api/v1/app_login.php" -> {
                val name = form.queryParameter("username").orEmpty()
                if (accounts[name] == null || accounts[name] != form.queryParameter("password")) {
                    json(JSONObject().put("ok", false).put("message", "Usuário ou senha inválidos."))
                } else {
                    signIn(name, form.queryParameter("device_id").orEmpty(), form.queryParameter("device_model").orEmpty())
                }
            }
            "/api/v1/app_device_switch.php" -> {
                val (name, device) = challenges.remove(form.queryParameter("challenge")) ?: ("" to "")
                val removed = form.queryParameter("remove_device_id").orEmpty()
                if (devices[name]?.remove(removed) != true) {
                    json(JSONObject().put("ok", false).put("message", "Troca de aparelho expirada. Entre novamente."))
                } else {
                    sessionDevices.filterValues { it == removed }.keys.forEach { sessions.remove(it); sessionDevices.remove(it) }
                    signIn(name, device, "")
                }
            }
            "/api/v1/trial_eligibility.php" -> json(JSONObject().put("ok", true).put("eligible", false))
            "/api/v1/app_trial.php" -> json(JSONObject().put("ok", false).put("message", "Teste grátis indisponível."))
            "/api/v1/app_password_recovery.php" -> json(JSONObject().put("ok", true).put("message", "Enviamos o link para ${form.queryParameter("email")}."))
            else -> if (user == null) MockResponse().setResponseCode(401) else signedIn(url.encodedPath, url, form, user, request.getHeader("Content-Type").orEmpty(), raw)
        }
    }

    // Issues a session for the device, or a switch challenge when the account has no slot left.
    private fun signIn(name: String, device: String, label: String): MockResponse {
        val linked = devices.getOrPut(name) { mutableListOf() }
        if (device !in linked && linked.size >= maxDevices) {
            val challenge = UUID.randomUUID().toString()
            challenges[challenge] = name to device
            return json(JSONObject().put("ok", false).put("reason", "device_limit").put("message", "Limite de aparelhos atingido.")
                .put("device_challenge", challenge).put("max_devices", maxDevices).put("incoming_device_label", label)
                .put("devices", JSONArray(linked.map { JSONObject().put("device_id", it).put("name", it) })))
        }
        if (device !in linked) linked += device
        val token = UUID.randomUUID().toString()
        sessions[token] = name
        sessionDevices[token] = device
        return json(licence(name).put("token", token).put("state", state(name)))
    }

    private fun signedIn(
        path: String, url: okhttp3.HttpUrl, form: okhttp3.HttpUrl, user: String, contentType: String, raw: okio.ByteString,
    ): MockResponse = when (path) {
        "/api/v1/app_state.php" -> json(licence(user).put("changed", false))
        "/api/v1/app_heartbeat.php" -> json(JSONObject().put("ok", true)).also {
            heartbeats += form.queryParameter("screen").orEmpty()
            val title = form.queryParameter("content_title").orEmpty()
            if (title.isNotBlank()) viewers.getOrPut(form.queryParameter("content_type").orEmpty() to title) { mutableSetOf() } += user
        }
        "/api/v1/telemetry_event.php" -> json(JSONObject().put("ok", true)).also {
            JSONArray(form.queryParameter("events_json") ?: "[]").let { events -> (0 until events.length()).forEach { telemetryEvents += events.getJSONObject(it) } }
        }
        "/api/v1/app_startup_banner.php" -> json(JSONObject().put("ok", true).put("banner", startupBanner))
        // Keeps each account's last frame of a title, and serves it back as the title's resume image.
        "/api/v1/resume_frame.php" -> if (contentType.startsWith("multipart/")) {
            val parts = okhttp3.MultipartReader(okio.Buffer().write(raw), contentType.substringAfter("boundary=")).use { reader ->
                generateSequence { reader.nextPart() }.associate { part ->
                    part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"') to part.body.readByteString()
                }
            }
            frames["$user|${parts["content_type"]?.utf8()}|${parts["content_id"]?.utf8()}"] = parts.getValue("frame")
            json(JSONObject().put("ok", true))
        } else {
            frames["$user|${url.queryParameter("content_type")}|${url.queryParameter("content_id")}"]
                ?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(okio.Buffer().write(it)) }
                ?: MockResponse().setResponseCode(404)
        }
        // The most watched titles, by the accounts whose heartbeats reported them playing.
        "/api/v1/search_popular.php" -> json(JSONObject().put("ok", true).put("items", JSONArray(
            viewers.entries.sortedByDescending { it.value.size }.take(url.queryParameter("limit")?.toIntOrNull() ?: 10).map { (played, accounts) ->
                JSONObject().put("content_type", played.first).put("title", played.second).put("opens", accounts.size)
            },
        )))
        "/api/v1/media_metadata.php" -> JSONObject(raw.utf8()).getJSONArray("items").let { items ->
            json(JSONObject().put("ok", true).put("items", JSONArray((0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                val known = titles[item.optString("title")]
                JSONObject().put("key", item.optString("key")).put("found", known != null).put("rating", known?.rating.orEmpty())
                    .put("synopsis", known?.synopsis.orEmpty()).put("cast", known?.cast.orEmpty().joinToString(", ") { it.name })
            })))
        }
        "/api/v1/movie_extras.php" -> titles[JSONObject(raw.utf8()).optString("title")]?.let { known ->
            json(JSONObject().put("ok", true).put("trailer_url", known.trailer).put("cast_members", JSONArray(known.cast.map {
                JSONObject().put("id", it.id).put("name", it.name).put("character", it.character).put("photo_url", "")
            })))
        } ?: json(JSONObject().put("ok", false))
        // Every title the person plays in.
        "/api/v1/actor_movies.php" -> json(JSONObject().put("ok", true).put("movies", JSONArray(
            titles.filterValues { known -> known.cast.any { it.id == url.queryParameter("person_id")?.toIntOrNull() } }.map { (title, known) ->
                JSONObject().put("id", title.hashCode()).put("title", title).put("year", known.year)
            },
        )))
        // Seek thumbnails are cut from the video on the server, which this stand-in does not do.
        "/api/v1/seek_preview.php" -> json(JSONObject().put("ok", true).put("status", "disabled"))
        "/api/v1/app_update.php" -> {
            // A newer version than the one the app reports is offered; otherwise there is none.
            val latest = latestVersion?.takeIf { it.code > (form.queryParameter("current_version_code")?.toIntOrNull() ?: 0) }
            json(JSONObject().put("ok", true).put("update_available", latest != null)
                .put("version", latest?.let { JSONObject().put("id", it.code).put("version_code", it.code).put("version_name", it.name).put("download_url", "${xtreamServer}apk/${it.code}.apk") }))
        }
        "/api/v1/plans.php" -> json(JSONObject().put("ok", true).put("payments_enabled", true).put("billing_ready", true).put("provider", "pix")
            .put("plans", JSONArray(plans.map { plan ->
                JSONObject().put("id", plan.id).put("name", plan.name).put("price", plan.price).put("duration_days", plan.days)
                    .put("price_display", "R$ %.2f".format(Locale.US, plan.price).replace('.', ',')).put("duration_display", "${plan.days} dias")
            })))
        "/api/v1/payment_create.php" -> plans.firstOrNull { it.id == form.queryParameter("plan_id")?.toIntOrNull() }?.let { plan ->
            val id = payments.size + 1
            val payment = JSONObject().put("payment_id", id).put("provider", "pix").put("status", "pending").put("amount", plan.price)
                .put("pix_payload", "PIX:$user:${plan.id}:$id")
            payments[id] = payment
            json(JSONObject().put("ok", true).put("payment", payment)
                .put("plan", JSONObject().put("id", plan.id).put("name", plan.name).put("price", plan.price).put("duration_days", plan.days)))
        } ?: json(JSONObject().put("ok", false).put("message", "Plano inválido."))
        "/api/v1/payment_status.php" -> payments[url.queryParameter("payment_id")?.toIntOrNull()]?.let {
            json(JSONObject().put("ok", true).put("payment", it).put("status_label", "Aguardando pagamento").put("license_active", false))
        } ?: json(JSONObject().put("ok", false).put("message", "Pagamento não encontrado."))
        "/api/v1/account.php" -> json(JSONObject().put("ok", true).put("billing_scope", "devices").put("customer_name", user).put("username", user)
            .put("license_active", false).put("license_status", "expired").put("expires_at", yesterday())
            .put("devices", JSONObject().put("used", 1).put("max", 1).put("slots", JSONArray().put(JSONObject().put("id", 1).put("name", "Este aparelho").put("expires_at", yesterday()).put("current", true))))
            .put("courtesy", JSONObject().put("eligible", true).put("available", true).put("slot_id", 1)))
        "/api/v1/profile.php" -> {
            val profile = profiles.getOrPut(user) { JSONObject().put("customer_name", user).put("username", user) }
            // A change needs the account's password; each field sent replaces the stored one.
            if (form !== url && form.queryParameter("current_password") != accounts[user]) {
                json(JSONObject().put("ok", false).put("message", "Senha atual incorreta."))
            } else {
                if (form !== url) listOf("customer_name", "billing_email", "billing_phone", "billing_cpf").forEach { field ->
                    form.queryParameter(field)?.let { profile.put(field, it) }
                }
                json(JSONObject().put("ok", true).put("profile", profile))
            }
        }
        "/api/v1/courtesy_renew.php" -> json(JSONObject().put("ok", false).put("message", "Renovação em confiança indisponível para esta conta."))
        "/api/v1/f1/overview.php" -> f1Overview?.let { json(it.put("ok", true)) } ?: MockResponse().setResponseCode(503)
        "/api/v1/referrals_summary.php" -> json(JSONObject().put("ok", true).put("referrals", JSONObject().put("enabled", true).put("code", user.uppercase())
            .put("link", url.resolve("/r/${user.uppercase()}").toString()).put("direct", 0).put("network_total", 0)))
        "/api/v1/referrals_network.php" -> json(JSONObject().put("ok", true).put("enabled", true).put("rows", JSONArray()))
        "/api/v1/portal_link.php" -> json(JSONObject().put("ok", true).put("destination", form.queryParameter("destination"))
            .put("url", "${xtreamServer}portal/${form.queryParameter("destination")}?user=$user"))
        "/api/football/bootstrap.php" -> {
            val days = listOf(dayIso(0), dayIso(1))
            json(JSONObject().put("ok", true).put("generated_at", iso(System.currentTimeMillis())).put("days", JSONArray(days.map { date ->
                JSONObject().put("date", date).put("available", true)
                    .put("matches", JSONArray(matches.filter { dayIso(it.kickoffMs - System.currentTimeMillis()) == date }.map(::matchJson)))
            })))
        }
        "/api/football/competitions.php" -> json(JSONObject().put("ok", true).put("competitions", JSONArray(leagues().mapIndexed { index, league ->
            JSONObject().put("id", index + 1).put("label", league).put("country", "")
        })))
        "/api/football/schedule.php", "/api/football/calendar.php" -> {
            val month = url.queryParameter("month").orEmpty()
            val league = url.queryParameter("competition_id")?.toIntOrNull()?.let { leagues().getOrNull(it - 1) }
            json(JSONObject().put("ok", true).put("month", month).put("competition_id", url.queryParameter("competition_id")?.toIntOrNull() ?: 0)
                .put("competition_label", league ?: "Todos os jogos")
                .put("matches", JSONArray(matches.filter { dayIso(it.kickoffMs - System.currentTimeMillis()).startsWith(month) && (league == null || it.league == league) }.map(::matchJson))))
        }
        "/api/football/standings.php" -> {
            val id = url.queryParameter("competition_id")?.toIntOrNull() ?: 0
            val league = leagues().getOrNull(id - 1)
            json(JSONObject().put("ok", league != null).put("available", league != null).put("competition_id", id).put("competition_label", league.orEmpty())
                .put("groups", JSONArray().put(JSONObject().put("name", league.orEmpty()).put("rows", table(league)))))
        }
        "/api/football/detail.php" -> matches.firstOrNull { it.id == url.queryParameter("match_id") }?.let {
            json(JSONObject().put("ok", true).put("competition_id", leagues().indexOf(it.league) + 1).put("match", matchJson(it)))
        } ?: json(JSONObject().put("ok", false).put("message", "Partida não encontrada."))
        "/api/football/match_channel.php" -> json(JSONObject().put("ok", true)
            .put("channel_configured", matches.any { it.id == url.queryParameter("match_id") && it.channelIds.isNotEmpty() }))
        else -> json(JSONObject().put("ok", false).put("message", "Indisponível."))
    }

    private fun leagues() = matches.map { it.league }.distinct()

    // Three points a win and one a draw, then goal difference, over the league's scored matches.
    private fun table(league: String?): JSONArray {
        data class Row(var played: Int = 0, var win: Int = 0, var draw: Int = 0, var lose: Int = 0, var goalsFor: Int = 0, var goalsAgainst: Int = 0)
        val rows = linkedMapOf<String, Row>()
        matches.filter { it.league == league && it.homeGoals != null && it.awayGoals != null }.forEach { match ->
            listOf(Triple(match.home, match.homeGoals!!, match.awayGoals!!), Triple(match.away, match.awayGoals, match.homeGoals)).forEach { (team, scored, conceded) ->
                val row = rows.getOrPut(team) { Row() }
                row.played++; row.goalsFor += scored; row.goalsAgainst += conceded
                when { scored > conceded -> row.win++; scored == conceded -> row.draw++; else -> row.lose++ }
            }
        }
        val sorted = rows.entries.sortedWith(compareByDescending<Map.Entry<String, Row>> { it.value.win * 3 + it.value.draw }.thenByDescending { it.value.goalsFor - it.value.goalsAgainst })
        return JSONArray(sorted.mapIndexed { index, (team, row) ->
            JSONObject().put("rank", index + 1).put("team", JSONObject().put("name", team)).put("played", row.played).put("win", row.win).put("draw", row.draw)
                .put("lose", row.lose).put("goals_for", row.goalsFor).put("goals_against", row.goalsAgainst)
                .put("goals_diff", row.goalsFor - row.goalsAgainst).put("points", row.win * 3 + row.draw)
        })
    }

    // Every account is refused its licence: the session signs in but stays inactive.
    private fun licence(user: String) = JSONObject().put("ok", true).put("active", false).put("reason", "license_expired")
        .put("message", "Sua assinatura venceu.").put("state_hash", user.hashCode().toString()).put("server_time", iso(System.currentTimeMillis()))

    private fun state(user: String) = JSONObject().put("client_id", accounts.keys.indexOf(user) + 1).put("active", false).put("reason", "license_expired")
        .put("customer_name", user).put("expires_at", yesterday()).put("provisioning_version", 1)
        .put("iptv", JSONObject().put("enabled", true).put("server", xtreamServer).put("username", xtreamUser).put("password", xtreamPassword))

    private fun matchJson(match: Match): JSONObject {
        val channels = JSONArray(match.channelIds.map { JSONObject().put("id", it).put("name", "Canal $it").put("score", 100).put("available", true) })
        return JSONObject().put("id", match.id).put("date", dayIso(match.kickoffMs - System.currentTimeMillis())).put("datetime", iso(match.kickoffMs))
            .put("time", clock(match.kickoffMs)).put("status", if (match.homeGoals != null) "finished" else "scheduled")
            .put("league", JSONObject().put("id", leagues().indexOf(match.league) + 1).put("name", match.league))
            .put("score", JSONObject().put("home", match.homeGoals).put("away", match.awayGoals))
            .put("home", JSONObject().put("name", match.home)).put("away", JSONObject().put("name", match.away)).put("channels", channels)
    }

    private fun iso(ms: Long) = format("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(Date(ms))
    private fun clock(ms: Long) = format("HH:mm", "America/Sao_Paulo").format(Date(ms))
    private fun dayIso(offsetMs: Long) = format("yyyy-MM-dd", "America/Sao_Paulo").format(Date(System.currentTimeMillis() + offsetMs))
    private fun dayIso(days: Int) = dayIso(days * 86_400_000L)
    private fun yesterday() = dayIso(-1)

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
}
