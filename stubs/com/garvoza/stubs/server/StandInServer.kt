/*
 * STAND-IN, not the real thing: a small replacement for the app's own server (accounts, sync,
 * problem reports, admin overview, shared prices and links, update info), written from what
 * net/ServerClient.kt calls. It keeps everything in memory and listens on 127.0.0.1 only. It runs
 * in the tests and by hand (main below); it is never part of the app.
 *
 * Every account is answered as not paying ("expired"): only a test's own call to
 * setSubscription/setAdmin on this object changes that, never a request.
 */
package com.garvoza.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** [downloadScheme] is the scheme of the download address that latest.json gives (e.g. "https"). */
class StandInServer(
    port: Int = 0, private val versionCode: Int = 1, private val versionName: String = "1.0", private val downloadScheme: String = "http",
) {
    private class Row(val json: JSONObject, val updatedAt: Long, val deleted: Boolean, val seq: Long)
    private class User(val email: String, val name: String, val salt: String, val hash: String, val createdAt: Long) {
        var status = "expired"; var daysLeft: Int? = null; var admin = false; var lastSync: Long? = null
        val items = HashMap<String, Row>(); val sales = HashMap<String, Row>()
    }
    private class Price(val day: String, val lowest: Double?, val avgTop3: Double?)
    private class Fail(val code: Int, message: String) : Exception(message)

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val reports = ArrayList<JSONObject>()
    private val prices = HashMap<Long, MutableList<Price>>()
    private val links = HashMap<String, MutableList<JSONObject>>()
    private var seq = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Like "http://127.0.0.1:40123". */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.createContext("/") { handle(it) }; server.start() }
    fun stop() = server.stop(0)

    /** For tests only: give an account another subscription status (e.g. "trial"). */
    @Synchronized fun setSubscription(email: String, status: String, daysLeft: Int? = null) {
        val u = users.getValue(email); u.status = status; u.daysLeft = daysLeft
    }

    /** For tests only: make an account an administrator. */
    @Synchronized fun setAdmin(email: String, admin: Boolean = true) { users.getValue(email).admin = admin }

    @Synchronized private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            200 to route(ex.requestMethod, ex.requestURI.path, ex)
        } catch (e: Fail) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: org.json.JSONException) {
            400 to JSONObject().put("error", "Ongeldige JSON: ${e.message}")
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, ex: HttpExchange): JSONObject {
        val body = if (method == "POST") JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }) else JSONObject()
        val parts = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/download/latest.json" -> JSONObject().put("versionCode", versionCode)
                .put("versionName", versionName).put("url", "$downloadScheme${baseUrl.removePrefix("http")}/download/GarvoZa.apk").put("notes", "Versie $versionName")
            method == "POST" && path == "/api/register" -> register(body)
            method == "POST" && path == "/api/login" -> login(body)
            method == "GET" && path == "/api/me" -> userJson(user(ex))
            method == "POST" && path == "/api/sync" -> sync(user(ex), body)
            method == "POST" && path == "/api/reports" -> report(ex, body)
            method == "GET" && path == "/api/admin/overview" -> { admin(ex); overview() }
            method == "GET" && parts.size == 4 && path.startsWith("/api/admin/reports/") -> {
                admin(ex); reports.firstOrNull { it.optLong("id") == parts[3].toLongOrNull() } ?: throw Fail(404, "Melding niet gevonden.")
            }
            method == "POST" && path == "/api/prices" -> { user(ex); sharePrice(body) }
            method == "GET" && parts.size == 4 && parts[1] == "prices" && parts[3] == "history" ->
                { user(ex); history(parts[2].toLongOrNull() ?: throw Fail(400, "Onbekend product.")) }
            method == "POST" && path == "/api/links" -> { user(ex); shareLink(body) }
            method == "GET" && path == "/api/links" -> { user(ex); findLinks(query(ex)) }
            else -> throw Fail(404, "Onbekend adres: $method $path")
        }
    }

    // ── accounts ────────────────────────────────────────

    private fun register(b: JSONObject): JSONObject {
        val email = b.optString("email").trim().lowercase()
        if ('@' !in email) throw Fail(400, "Vul een geldig e-mailadres in.")
        if (b.optString("password").length < 8) throw Fail(400, "Kies een wachtwoord van minstens 8 tekens.")
        if (email in users) throw Fail(409, "Er bestaat al een account met dit e-mailadres.")
        val salt = UUID.randomUUID().toString()
        val u = User(email, b.optString("name").ifBlank { email.substringBefore('@') }, salt, hash(salt, b.optString("password")), System.currentTimeMillis())
        users[email] = u
        return session(u)
    }

    private fun login(b: JSONObject): JSONObject {
        val u = users[b.optString("email").trim().lowercase()]
        if (u == null || u.hash != hash(u.salt, b.optString("password"))) throw Fail(401, "Onjuist e-mailadres of wachtwoord.")
        return session(u)
    }

    private fun session(u: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return JSONObject().put("token", token).put("user", userJson(u))
    }

    private fun hash(salt: String, password: String) = MessageDigest.getInstance("SHA-256")
        .digest((salt + password).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun user(ex: HttpExchange): User = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        ?.let { tokens[it] } ?: throw Fail(401, "Niet ingelogd of sessie verlopen.")

    private fun admin(ex: HttpExchange): User = user(ex).also { if (!it.admin) throw Fail(403, "Alleen voor beheerders.") }

    private fun userJson(u: User) = JSONObject().put("email", u.email).put("name", u.name).put("admin", u.admin)
        .put("subscription", JSONObject().put("status", u.status).put("daysLeft", u.daysLeft ?: JSONObject.NULL))

    // ── sync: last write wins on updatedAt, deletes kept as rows marked deleted ──

    private fun sync(u: User, b: JSONObject): JSONObject {
        val inItems = rows(b.optJSONArray("items")); val inSales = rows(b.optJSONArray("sales"))
        if ((inItems.isNotEmpty() || inSales.isNotEmpty()) && u.status == "expired" && !u.admin)
            throw Fail(403, "Je proefperiode of abonnement is afgelopen: wijzigingen worden niet bewaard.")
        val cursor = b.optLong("cursor")
        val accepted = merge(u.items, inItems) + merge(u.sales, inSales)
        u.lastSync = System.currentTimeMillis()
        fun changed(m: Map<String, Row>) = JSONArray(m.values.filter { it.seq > cursor && it.json.optString("id") !in accepted }
            .sortedBy { it.seq }.map { JSONObject(it.json.toString()).put("updatedAt", it.updatedAt).put("deleted", it.deleted) })
        return JSONObject().put("cursor", seq).put("items", changed(u.items)).put("sales", changed(u.sales)).put("user", userJson(u))
    }

    /** Keeps each incoming row that is newer than the stored one; gives the ids it took. */
    private fun merge(store: HashMap<String, Row>, incoming: List<JSONObject>): Set<String> = incoming.mapNotNull { o ->
        val id = o.optString("id").ifBlank { return@mapNotNull null }
        val old = store[id]
        val at = o.optLong("updatedAt")
        val deleted = o.optBoolean("deleted")
        // A delete of a row the server never had has nothing to pass on.
        if (old != null && old.updatedAt >= at || old == null && deleted) return@mapNotNull null
        store[id] = Row(if (deleted) old!!.json else o, at, deleted, ++seq)
        id
    }.toSet()

    private fun rows(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    // ── problem reports and the admin overview ──────────

    private fun report(ex: HttpExchange, b: JSONObject): JSONObject {
        val from = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val id = (reports.maxOfOrNull { it.optLong("id") } ?: 0L) + 1
        reports.add(JSONObject(b.toString()).put("id", id).put("at", System.currentTimeMillis())
            .put("user", from?.let { "${it.name} <${it.email}>" } ?: JSONObject.NULL))
        return JSONObject().put("id", id.toString())
    }

    private fun overview() = JSONObject()
        .put("users", JSONArray(users.values.map { u ->
            JSONObject().put("name", u.name).put("email", u.email).put("createdAt", u.createdAt)
                .put("items", u.items.values.count { !it.deleted }).put("sales", u.sales.values.count { !it.deleted })
                .put("lastSync", u.lastSync ?: JSONObject.NULL)
        }))
        .put("reports", JSONArray(reports.sortedByDescending { it.optLong("id") }.map { JSONObject(it.toString()).apply { remove("log") } }))
        .put("lastReportId", reports.maxOfOrNull { it.optLong("id") } ?: 0L)

    // ── shared prices and links ─────────────────────────

    private fun days() = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun day(t: Long) = days().format(Date(t))

    private fun JSONObject.num(k: String) = if (isNull(k)) null else optDouble(k).takeUnless { it.isNaN() }

    private fun sharePrice(b: JSONObject): JSONObject {
        val id = b.optLong("idProduct").takeIf { it > 0 } ?: throw Fail(400, "idProduct ontbreekt.")
        prices.getOrPut(id) { ArrayList() }.add(Price(day(System.currentTimeMillis()), b.num("lowest"), b.num("avgTop3")))
        return JSONObject().put("ok", true)
    }

    /** Per day the lowest price seen and the mean of the top-3 averages; avgN over the last N days. */
    private fun history(id: Long): JSONObject {
        val byDay = (prices[id] ?: emptyList()).groupBy { it.day }.toSortedMap()
        val lows = byDay.mapValues { (_, ps) -> ps.mapNotNull { it.lowest }.minOrNull() }
        fun mean(v: List<Double?>) = v.filterNotNull().takeIf { it.isNotEmpty() }?.average()
        fun lastDays(n: Int, until: Long) = (0 until n).map { day(until - it * 86_400_000L) }.toSet()
        val points = byDay.map { (d, ps) ->
            val avg30 = mean(lastDays(30, days().parse(d)!!.time).map { lows[it] })
            JSONObject().put("day", d).put("low", lows[d] ?: JSONObject.NULL)
                .put("trend", mean(ps.map { it.avgTop3 }) ?: JSONObject.NULL).put("avg30", avg30 ?: JSONObject.NULL)
        }
        val now = System.currentTimeMillis()
        return JSONObject().put("points", JSONArray(points))
            .put("avg1", mean(lastDays(1, now).map { lows[it] }) ?: JSONObject.NULL)
            .put("avg7", mean(lastDays(7, now).map { lows[it] }) ?: JSONObject.NULL)
            .put("avg30", mean(lastDays(30, now).map { lows[it] }) ?: JSONObject.NULL)
            .put("trend", points.lastOrNull()?.opt("trend") ?: JSONObject.NULL)
    }

    private fun linkKey(lang: String?, code: String?, number: String?) =
        listOf(lang, code, number).joinToString("|") { it.orEmpty().trim().uppercase() }

    private fun shareLink(b: JSONObject): JSONObject {
        val card = b.optJSONObject("card") ?: throw Fail(400, "card ontbreekt.")
        val list = links.getOrPut(linkKey(b.optString("lang"), b.optString("code"), b.optString("number"))) { ArrayList() }
        list.removeAll { it.optString("id") == card.optString("id") }
        list.add(0, card)
        return JSONObject().put("ok", true)
    }

    private fun findLinks(q: Map<String, String>) =
        JSONObject().put("cards", JSONArray(links[linkKey(q["lang"], q["code"], q["number"])] ?: emptyList<JSONObject>()))

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }.associate { p -> p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), "UTF-8") }

    companion object {
        /** Start by hand: [port (default 8080)] [versionCode] [versionName]. */
        @JvmStatic fun main(args: Array<String>) {
            val s = StandInServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 1, args.getOrNull(2) ?: "1.0").start()
            println("Stand-in server for the app's own server on ${s.baseUrl} (Ctrl+C stops it)")
        }
    }
}
