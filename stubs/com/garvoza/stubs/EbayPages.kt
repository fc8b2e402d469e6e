// Stand-in for eBay's sold-listing search pages (per site: www.ebay.de, .nl, .com, .co.uk, in the
// site's currency and date wording), its sign-in page for the sites the data marks as needing a
// login, and the exchange-rate API (/latest?from=&to=), all from stubs/cards.json. Test code only;
// served by StandIns.
package com.garvoza.stubs

import com.garvoza.stubs.MarketPages.Companion.esc
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class EbayPages(private val data: CardData) {

    fun page(r: Req): Res? {
        val site = r.host.substringAfter("ebay.")
        if (r.host.startsWith("signin.")) return Res.html("<html><head><title>Sign in or register | eBay</title></head>" +
            "<body><h1>Sign in</h1><form><input name=\"userid\"><input name=\"pass\" type=\"password\"></form></body></html>")
        if (r.path != "/sch/i.html") return null
        if (site in data.ebaySignIn) return Res.redirect("https://signin.ebay.$site/ws/eBayISAPI.dll?SignIn&ru=" +
            URLEncoder.encode("https://${r.host}/sch/i.html", "UTF-8"))
        val words = r.query["_nkw"].orEmpty().split(' ').filter { it.isNotBlank() }
        val sold = if (r.query["LH_Sold"] != "1") emptyList() else data.cards.flatMapIndexed { ci, c ->
            c.sold.mapIndexedNotNull { si, s -> if (s.site == site) "${310000000000 + ci * 100 + si}" to s else null }
        }.filter { (_, s) -> words.all { s.title.contains(it, ignoreCase = true) } }
            .take(r.query["_ipg"]?.toIntOrNull() ?: 60)
        val items = sold.joinToString("") { (id, s) ->
            "<li class=\"s-card\" data-listingid=\"$id\"><div class=\"s-card__caption\">${SOLD[site] ?: "Sold"} ${s.date}</div>" +
                "<div class=\"s-card__title\">${esc(s.title)}</div><div class=\"s-card__subtitle\">${CONDITION[site] ?: "Pre-Owned"}</div>" +
                "<div class=\"s-card__price\">${money(site, s.price)}</div>" +
                (s.ship?.let { "<div class=\"s-card__attribute-row\">+${money(site, it)}</div>" } ?: "") +
                "<img src=\"https://i.ebayimg.com/images/g/$id/s-l140.jpg\"></li>"
        }
        return Res.html("<html><head><title>${esc(words.joinToString(" "))} | eBay</title></head><body>" +
            "<h1 class=\"srp-controls__count-heading\">${sold.size} results</h1><ul class=\"srp-results\">$items</ul></body></html>")
    }

    /** Units of each wanted currency per unit of the base currency, from the data's rates per euro. */
    fun rates(r: Req): Res? {
        if (r.path != "/latest") return null
        val perEuro = data.rates + ("EUR" to 1.0)
        val from = r.query["from"] ?: "EUR"
        val base = perEuro[from] ?: return Res(404, "application/json", "{\"message\":\"not found\"}")
        val wanted = r.query["to"]?.split(',') ?: perEuro.keys.filter { it != from }
        val rates = JSONObject()
        wanted.forEach { cur -> perEuro[cur]?.let { rates.put(cur, Math.round(it / base * 100000) / 100000.0) } }
        return Res.json(JSONObject().put("amount", 1.0).put("base", from)
            .put("date", SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())).put("rates", rates))
    }

    companion object {
        private val SOLD = mapOf("de" to "Verkauft", "nl" to "Verkocht")
        private val CONDITION = mapOf("de" to "Gebraucht", "nl" to "Tweedehands")

        private fun money(site: String, v: Double) = when (site) {
            "com" -> String.format(Locale.US, "$%,.2f", v)
            "co.uk" -> String.format(Locale.UK, "£%,.2f", v)
            else -> String.format(Locale.GERMANY, "EUR %,.2f", v)
        }
    }
}
