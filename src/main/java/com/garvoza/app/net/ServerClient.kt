package com.garvoza.app.net

import android.app.Application
import android.content.Context
import com.garvoza.app.BuildConfig
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.Listing
import com.garvoza.app.data.Sale
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * De eigen server: account, synchronisatie van voorraad en verkopen, foutmeldingen, beheer en
 * gedeelde prijzen en koppelingen. De staat blijft bewaard over herstarts heen.
 */
class ServerClient(app: Application) {
    private val prefs = app.getSharedPreferences("server", Context.MODE_PRIVATE)

    var account: Account? = prefs.getString("account", null)?.let { s ->
        runCatching { JSONObject(s).let { Account(it.getString("serverUrl"), it.getString("email"), it.optString("name"), it.getString("token"), it.optBoolean("admin")) } }.getOrNull()
    }
        private set
    var access: Access? = prefs.getString("access", null)?.let { runCatching { Access.fromJson(JSONObject(it)) }.getOrNull() }
        private set
    /** Begin van de laatste geslaagde synchronisatie; 0 = nog nooit. */
    var lastSyncAt: Long = prefs.getLong("lastSyncAt", 0L)
        private set
    /** Tot waar de server ons zijn wijzigingen al gaf. */
    private var cursor = prefs.getLong("cursor", 0L)
    /** Naam van de voorraad waarnaar de laatste synchronisatie overstapte, anders null. */
    var switchedTo: String? = null
        private set

    /** Hoogste foutmelding die de beheerder in het paneel zag. */
    val adminSeenReportId: Long get() = prefs.getLong("adminSeenReportId", 0L)
    fun setAdminSeenReportId(id: Long) { prefs.edit().putLong("adminSeenReportId", id).apply() }
    /** Hoogste foutmelding waarover al een notificatie ging. */
    var adminNotifiedReportId: Long
        get() = prefs.getLong("adminNotifiedReportId", 0L)
        set(v) { prefs.edit().putLong("adminNotifiedReportId", v).apply() }

    /** BuildConfig.SERVER_URL unless the setting garvoza.server (a JVM property) names another. */
    private fun defaultServer(): String = System.getProperty("garvoza.server") ?: BuildConfig.SERVER_URL

    /** Het laatst gebruikte serveradres, om het inlogveld te vullen. */
    fun lastServerUrl(): String = prefs.getString("lastServerUrl", null) ?: defaultServer()

    /** Waar foutmeldingen en updates heen gaan; null als er geen server is. */
    fun reportServer(): String? = (account?.serverUrl ?: defaultServer()).takeIf { it.isNotBlank() }

    suspend fun login(serverUrl: String, email: String, password: String, register: Boolean, name: String): Account {
        val base = serverUrl.trim().trimEnd('/').let { if ("://" in it) it else "https://$it" }
        prefs.edit().putString("lastServerUrl", base).apply()
        val body = JSONObject().put("email", email.trim()).put("password", password)
        if (register) body.put("name", name.trim())
        val res = call(base, if (register) "/api/register" else "/api/login", body, token = null)
        val user = res.getJSONObject("user")
        val acc = accountOf(base, user, res.getString("token"))
        // Een ander account begint zijn synchronisatie opnieuw: alles versturen en alles ophalen.
        prefs.edit().putLong("lastSyncAt", 0L).putLong("cursor", 0L).remove("inventoryOf").apply()
        lastSyncAt = 0L; cursor = 0L
        keep(acc, Access.fromUser(user))
        return acc
    }

    /** Alleen lokaal afmelden; de voorraad op de telefoon blijft staan. */
    fun logout() {
        account = null; access = null; switchedTo = null
        prefs.edit().remove("account").remove("access").remove("inventoryOf").apply()
    }

    /** Haalt het gebruikersobject opnieuw op; null als de server het account afmeldde. */
    suspend fun refreshMe(): Account? {
        val acc = account ?: return null
        val user = authed { call(acc.serverUrl, "/api/me", null, acc.token) } ?: return null
        return accountOf(acc.serverUrl, user, acc.token).also { keep(it, Access.fromUser(user)) }
    }

    /**
     * Stuurt wat sinds de vorige keer lokaal veranderde (en de verwijderingen) en verwerkt wat de
     * server sindsdien van andere toestellen kreeg. Geeft (verstuurd, ontvangen).
     */
    suspend fun sync(repo: InventoryRepository): Pair<Int, Int> {
        val acc = account ?: throw ServerException("Niet ingelogd.", 401)
        val start = System.currentTimeMillis()
        val items = repo.items.value.filter { it.updatedAt >= lastSyncAt }
        val sales = repo.sales.value.filter { it.updatedAt >= lastSyncAt }
        val itemDeletes = repo.pendingDeletes("item")
        val saleDeletes = repo.pendingDeletes("sale")
        val body = JSONObject()
            .put("cursor", cursor)
            .put("items", JSONArray(items.map { it.toJson() } + itemDeletes.map { deleted(it, start) }))
            .put("sales", JSONArray(sales.map { it.toJson() } + saleDeletes.map { deleted(it, start) }))
        val res = authed { call(acc.serverUrl, "/api/sync", body, acc.token) }
            ?: throw ServerException("Je bent afgemeld door de server. Log opnieuw in.", 401)
        repo.clearDeletes("item", itemDeletes)
        repo.clearDeletes("sale", saleDeletes)
        val gotItems = rows(res.optJSONArray("items")).map { InventoryItem.fromJson(it) to it.optBoolean("deleted") }
        val gotSales = rows(res.optJSONArray("sales")).mapNotNull { o -> Sale.fromJson(o)?.let { it to o.optBoolean("deleted") } }
        repo.applyRemote(gotItems, gotSales)
        res.optJSONObject("user")?.let { keep(accountOf(acc.serverUrl, it, acc.token), Access.fromUser(it)) }
        // Werkt dit account (weer) in een andere voorraad dan bij de vorige synchronisatie?
        val owner = access?.takeIf { it.member }?.let { it.ownerName ?: "het hoofdaccount" } ?: "je eigen account"
        switchedTo = owner.takeIf { it != prefs.getString("inventoryOf", "je eigen account") }
        lastSyncAt = start; cursor = res.optLong("cursor")
        prefs.edit().putLong("cursor", cursor).putLong("lastSyncAt", start).putString("inventoryOf", owner).apply()
        return (items.size + sales.size + itemDeletes.size + saleDeletes.size) to (gotItems.size + gotSales.size)
    }

    /** Verstuurt een foutmelding (ook zonder account); geeft het nummer van de melding. */
    suspend fun sendReport(report: JSONObject): String {
        val base = reportServer() ?: throw ServerException("Geen server ingesteld.")
        return call(base, "/api/reports", report, account?.token).optString("id")
    }

    suspend fun adminOverview(): AdminOverview {
        val acc = account ?: throw ServerException("Niet ingelogd.", 401)
        val o = call(acc.serverUrl, "/api/admin/overview", null, acc.token)
        val users = rows(o.optJSONArray("users")).map { u ->
            AdminUser(u.optString("name"), u.optString("email"), u.optLong("createdAt"), u.optInt("items"),
                u.optInt("sales"), if (u.isNull("lastSync")) null else u.optLong("lastSync"))
        }
        return AdminOverview(users, rows(o.optJSONArray("reports")).map(::reportOf), o.optLong("lastReportId"))
    }

    suspend fun adminReport(id: Long): AdminReport {
        val acc = account ?: throw ServerException("Niet ingelogd.", 401)
        return reportOf(call(acc.serverUrl, "/api/admin/reports/$id", null, acc.token))
    }

    /** Het prijsverloop dat de server voor dit product verzamelde; null zonder gegevens. */
    suspend fun priceHistory(idProduct: Long): PriceHistory? {
        val acc = account ?: return null
        val o = call(acc.serverUrl, "/api/prices/$idProduct/history", null, acc.token)
        val points = rows(o.optJSONArray("points")).map {
            PricePoint(it.optString("day"), it.num("low"), it.num("trend"), it.num("avg30"))
        }
        return if (points.isEmpty()) null else PriceHistory(points, o.num("avg1"), o.num("avg7"), o.num("avg30"), o.num("trend"))
    }

    /** Deelt een gevonden Cardmarket-koppeling voor taal, setcode en nummer. Fouten tellen niet. */
    suspend fun shareLink(lang: String, set: String, nr: String, c: CardCandidate, cmUrl: String?, image: String?) {
        val acc = account ?: return
        val card = c.copy(cardmarketRedirectUrl = cmUrl ?: c.cardmarketRedirectUrl, imageLarge = image ?: c.imageLarge)
        runCatching {
            call(acc.serverUrl, "/api/links", JSONObject().put("lang", lang).put("code", set).put("number", nr)
                .put("card", candidateJson(card)), acc.token)
        }
    }

    /** Koppelingen die anderen deelden voor deze taal, setcode en dit nummer. */
    suspend fun findLinks(lang: String, code: String, number: String): List<CardCandidate> {
        val acc = account ?: return emptyList()
        val q = listOf("lang" to lang, "code" to code, "number" to number)
            .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return rows(call(acc.serverUrl, "/api/links?$q", null, acc.token).optJSONArray("cards")).map(::candidateOf)
    }

    /** Deelt de gevonden prijzen van een product; de server bouwt er het prijsverloop mee. */
    suspend fun sharePrice(
        idProduct: Long, country: String?, language: String, condition: String, firstEdition: Boolean, grade: String,
        lowest: Double?, avgTop3: Double?, count: Int, scope: String, listings: List<Listing>,
    ) {
        val acc = account ?: return
        val body = JSONObject().put("idProduct", idProduct).put("country", country ?: JSONObject.NULL)
            .put("language", language).put("condition", condition).put("firstEdition", firstEdition).put("grade", grade)
            .put("lowest", lowest ?: JSONObject.NULL).put("avgTop3", avgTop3 ?: JSONObject.NULL).put("count", count)
            .put("scope", scope).put("listings", JSONArray(listings.take(20).map { it.toJson() }))
        runCatching { call(acc.serverUrl, "/api/prices", body, acc.token) }
    }

    // ── intern ─────────────────────────────────────────

    private fun keep(acc: Account, acs: Access?) {
        account = acc; access = acs
        prefs.edit().putString("account", JSONObject().put("serverUrl", acc.serverUrl).put("email", acc.email)
            .put("name", acc.name).put("token", acc.token).put("admin", acc.admin).toString())
            .putString("access", acs?.toJson()?.toString()).apply()
    }

    private fun accountOf(base: String, user: JSONObject, token: String) =
        Account(base, user.optString("email"), user.optString("name"), token, user.optBoolean("admin"))

    /** Een 401 betekent dat de server het account afmeldde: dan lokaal afmelden en null. */
    private suspend fun authed(block: suspend () -> JSONObject): JSONObject? = try { block() }
    catch (e: ServerException) { if (e.code == 401) { logout(); null } else throw e }

    /** GET zonder body, anders POST; een foutstatus wordt een ServerException met de tekst van de server. */
    private suspend fun call(base: String, path: String, body: JSONObject?, token: String?): JSONObject = withContext(Dispatchers.IO) {
        val headers = token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
        val text = try {
            if (body == null) Http.get(base + path, headers) else Http.postJson(base + path, body.toString(), headers)
        } catch (e: HttpException) {
            val msg = runCatching { JSONObject(e.body).optString("error") }.getOrNull()
            throw ServerException(msg?.takeIf { it.isNotBlank() } ?: "Server gaf fout ${e.code}.", e.code)
        }
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun deleted(id: String, at: Long) = JSONObject().put("id", id).put("updatedAt", at).put("deleted", true)

    private fun rows(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    private fun JSONObject.num(key: String): Double? = if (isNull(key)) null else optDouble(key).takeUnless { it.isNaN() }

    private fun reportOf(o: JSONObject) = AdminReport(
        o.optLong("id"), o.optLong("at"), o.str("user"), o.str("app"), o.str("device"), o.str("contact"),
        o.optString("message"), o.str("lastScan"),
        o.optJSONArray("candidates")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
        o.optString("log"),
    )

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    private fun candidateJson(c: CardCandidate) = JSONObject().put("id", c.id).put("name", c.name).put("number", c.number)
        .put("setName", c.setName).put("setCode", c.setCode).put("setTotal", c.setTotal).put("rarity", c.rarity)
        .put("imageSmall", c.imageSmall).put("imageLarge", c.imageLarge).put("cardmarketRedirectUrl", c.cardmarketRedirectUrl)
        .put("trendPrice", c.trendPrice).put("lowPrice", c.lowPrice).put("idProduct", c.idProduct)
        .put("hp", c.hp).put("attacks", JSONArray(c.attacks)).put("localName", c.localName)

    private fun candidateOf(o: JSONObject) = CardCandidate(
        o.optString("id"), o.optString("name"), o.optString("number"), o.optString("setName"), o.str("setCode"),
        o.str("setTotal"), o.str("rarity"), o.str("imageSmall"), o.str("imageLarge"), o.str("cardmarketRedirectUrl"),
        o.num("trendPrice"), o.num("lowPrice"), if (o.isNull("idProduct")) null else o.optLong("idProduct"),
        if (o.isNull("hp")) null else o.optInt("hp"),
        o.optJSONArray("attacks")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
        o.str("localName"),
    )
}
