// Stand-in for the card market's web pages as the reader's scripts read them (the expansion select,
// search and set listings, product pages whose offer rows follow the sellerCountry, language,
// minCondition, isFirstEd and isReverseHolo parameters, with a working "load more" button) and its
// price-guide JSON, all from stubs/cards.json. Test code only; served by StandIns.
package com.garvoza.stubs

import com.garvoza.app.data.CARDMARKET_CONDITION_IDS
import com.garvoza.app.data.CARDMARKET_COUNTRY_IDS
import com.garvoza.app.data.CARDMARKET_LANGUAGE_IDS
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MarketPages(private val data: CardData) {
    private val cards get() = data.sets.filter { it.lang == "en" }.flatMap { it.cards }

    fun page(r: Req): Res? {
        val p = r.path.removePrefix("/").split('/')
        if (p.size < 2 || p[1] != "Pokemon") return null
        return when {
            p.size == 2 -> html("Pokémon", "Pokémon", "<p>Welcome to the Pokémon market.</p>")
            p.size == 3 && p[2] == "Products" -> r.query["idProduct"]?.toLongOrNull()
                ?.let { id -> cards.firstOrNull { it.idProduct == id } }
                ?.let { c -> Res.redirect(url(c) + r.query.filterKeys { it != "idProduct" }.toQuery()) }
            p.size == 4 && p[3] == "Search" -> listing(r, cards.filter { c ->
                r.query["searchString"].orEmpty().split(' ').all { c.title.contains(it, ignoreCase = true) } })
            p.size == 4 && p[3] == "Singles" -> listing(r, cards.filter { c ->
                (r.query["idExpansion"]?.toIntOrNull()?.let { it == c.set.idExpansion } ?: true) &&
                    c.name.contains(r.query["searchString"].orEmpty(), ignoreCase = true) })
            p.size == 6 && p[3] == "Singles" -> cards.firstOrNull { url(it) == r.path }?.let { product(it, r.query) }
            else -> null
        }
    }

    /** The price guide: one entry per product, prices from the offers and the data's trends. */
    fun priceGuide(r: Req): Res? {
        if (r.path != "/productCatalog/priceGuide/price_guide_6.json") return null
        val guides = data.cards.filter { it.idProduct != null }.map { c ->
            JSONObject().put("idProduct", c.idProduct).put("idCategory", 51)
                .put("avg", c.avg(false)).put("low", c.low(false)).put("trend", c.trend).put("avg30", c.avg30)
                .put("avg-holo", c.avg(true)).put("low-holo", c.low(true)).put("trend-holo", c.trendHolo)
        }
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).format(Date())
        return Res.json(JSONObject().put("version", 1).put("createdAt", now).put("priceGuides", JSONArray(guides)))
    }

    private fun listing(r: Req, hits: List<StubCard>): Res {
        val per = r.query["perSite"]?.toIntOrNull() ?: 20
        val site = r.query["site"]?.toIntOrNull() ?: 1
        val links = hits.drop((site - 1) * per).take(per)
            .joinToString("") { "<div class=\"row\"><a href=\"${url(it)}\">${esc(it.title)}</a></div>" }
        val options = data.sets.filter { it.idExpansion != null }
            .joinToString("") { "<option value=\"${it.idExpansion}\">${esc(it.name)}</option>" }
        return html("Singles", "Singles",
            "<form><select name=\"idExpansion\"><option value=\"0\">All expansions</option>$options</select></form>" +
                "<div class=\"table-body\">$links</div>")
    }

    private fun product(c: StubCard, q: Map<String, String>): Res {
        val countries = q["sellerCountry"]?.split(',')?.mapNotNull { id -> CARDMARKET_COUNTRY_IDS.entries.firstOrNull { it.value.toString() == id }?.key }
        val language = q["language"]?.let { id -> CARDMARKET_LANGUAGE_IDS.entries.firstOrNull { it.value.toString() == id }?.key }
        val minCondition = q["minCondition"]?.toIntOrNull()
        val offers = c.offers.filter { o ->
            (countries == null || o.country in countries) && (language == null || o.language == language) &&
                (minCondition == null || (CARDMARKET_CONDITION_IDS[o.condition] ?: 99) <= minCondition) &&
                (q["isFirstEd"] == null || o.firstEd == (q["isFirstEd"] == "Y")) &&
                (q["isReverseHolo"] == null || o.reverse == (q["isReverseHolo"] == "Y"))
        }.sortedBy { it.price }
        val from = q["rowsFrom"]?.toIntOrNull()
        if (from != null) return Res.html(offers.drop(from).take(PER_LOAD).joinToString("", transform = ::row))
        val info = listOfNotNull("Rarity" to c.rarity, "Number" to c.localId, "Printed in" to c.set.name,
            "Available items" to c.offers.sumOf { it.qty }.toString(), "From" to euro(c.low(false)),
            "Price Trend" to euro(c.trend), "30-days average price" to euro(c.avg30),
            "Reverse Holo Trend" to euro(c.trendHolo)).filter { it.second != null }
            .joinToString("") { "<dt>${it.first}</dt><dd>${esc(it.second!!)}</dd>" }
        val more = if (offers.size > PER_LOAD) "" else " style=\"display:none\""
        val image = "https://product-images.s3.cardmarket.com/51/${c.set.abbreviation}/${c.idProduct}/${c.idProduct}.jpg"
        return html(c.title + " - " + c.set.name, c.title,
            "<input type=\"hidden\" name=\"idProduct\" value=\"${c.idProduct}\"><dl>$info</dl>" +
                "<div class=\"article-table\"><div id=\"rows\">${offers.take(PER_LOAD).joinToString("", transform = ::row)}</div>" +
                "<button id=\"loadMoreButton\"$more>Load more</button></div>" +
                "<script>document.getElementById('loadMoreButton').addEventListener('click', function() {" +
                "var b = this, rows = document.getElementById('rows'), x = new XMLHttpRequest();" +
                "x.open('GET', location.pathname + location.search + (location.search ? '&' : '?') + 'rowsFrom=' + rows.children.length);" +
                "x.onload = function() { rows.insertAdjacentHTML('beforeend', x.responseText);" +
                " if (rows.children.length >= ${offers.size}) b.style.display = 'none'; }; x.send(); });</script>",
            "<meta property=\"og:image\" content=\"$image\">")
    }

    private fun row(o: Offer) = "<div class=\"article-row\"><span class=\"seller-name\">" +
        "<span title=\"Item location: ${Locale("", o.country).getDisplayCountry(Locale.ENGLISH)}\"></span>" +
        (o.type?.let { "<span title=\"$it\"></span>" } ?: "") +
        "<a href=\"/en/Pokemon/Users/${o.seller.replace(' ', '-')}\">${esc(o.seller)}</a></span> " +
        "<span class=\"article-condition\">${o.condition}</span> <span title=\"${o.language}\"></span> " +
        (o.comment?.let { "<span class=\"product-comments\">${esc(it)}</span> " } ?: "") +
        "<span class=\"price\">${euro(o.price)}</span> <span class=\"item-count\">${o.qty}</span></div>"

    companion object {
        /** Offer rows per load; "load more" adds as many again. */
        const val PER_LOAD = 5

        fun url(c: StubCard) = "/en/Pokemon/Products/Singles/${slug(c.set.name)}/${slug(c.name)}-${c.set.abbreviation}${c.localId}"
        private fun slug(s: String) = s.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-')
        private fun euro(v: Double?) = v?.let { String.format(Locale.GERMANY, "%,.2f €", it) }
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
        private fun Map<String, String>.toQuery() =
            if (isEmpty()) "" else entries.joinToString("&", "?") { "${it.key}=" + URLEncoder.encode(it.value, "UTF-8") }

        fun html(title: String, h1: String, body: String, head: String = "") = Res.html(
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)} | Cardmarket</title>$head</head>" +
                "<body><h1>${esc(h1)}</h1>$body</body></html>")
    }
}
