package com.garvoza.app.net

import com.garvoza.app.scan.GradeParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Calendar
import kotlin.math.roundToLong

/**
 * Read sold eBay listings through the logged-in session of the in-app
 * browser: we navigate to ebay.<tld>/sch/...LH_Sold=1&LH_Complete=1 and
 * pull the result cards from the DOM.
 *
 * Prices come back in local currency and are converted to EUR via the
 * Frankfurter rates.
 */
class EbayReader(private val reader: CardmarketReader) {

    /**
     * Written from IO threads and read by any caller. Two callers may both fetch at once, and the
     * last write wins.
     */
    @Volatile
    private var rates: Pair<Long, Map<String, Double>>? = null

    /** currency→EUR factors; cached half a day. Static fallback if API is down. */
    private suspend fun eurRates(): Map<String, Double> = withContext(Dispatchers.IO) {
        // Only a successful fetch is cached. After a failed fetch the fallback is returned and the
        // API is tried again on the next call.
        rates?.let { (ts, r) -> if (System.currentTimeMillis() - ts < 12 * 3600_000L) return@withContext r }
        // Rough fallback rates in case the API is unreachable
        val fallback = mapOf("EUR" to 1.0, "USD" to 0.86, "GBP" to 1.15)
        runCatching {
            val obj = JSONObject(Http.get(System.getProperty("garvoza.rates", "https://api.frankfurter.app") + "/latest?from=EUR&to=USD,GBP"))
            val r = obj.getJSONObject("rates")
            // The API gives units of foreign currency per euro, so the factor is inverted. A USD
            // rate of 1.16 gives 1/1.16 ≈ 0.862 EUR per dollar.
            mapOf("EUR" to 1.0, "USD" to 1 / r.getDouble("USD"), "GBP" to 1 / r.getDouble("GBP"))
        }.getOrNull()?.also { rates = System.currentTimeMillis() to it } ?: fallback
    }

    /**
     * @param sites ebay domains to query ("de","nl","com","co.uk")
     */
    suspend fun soldListings(
        name: String, number: String, setName: String,
        graded: Boolean, grader: String?, grade: String?, firstEdition: Boolean,
        sites: List<String>, language: String? = null, setCode: String? = null,
        log: ((String) -> Unit)? = null,
    ): EbayResult {
        // Keeps the part before '/' without leading zeros, so "004/102" gives "4". If that leaves
        // nothing, as with "000/102", the whole trimmed number is used instead.
        val num = number.substringBefore('/').trim().trimStart('0').ifEmpty { number.trim() }
        // Asian language: search with the language token and the set code; a name
        // in CJK script is left out. Results are later checked for that language.
        val asian = ASIAN[language]
        // Any character from U+2E80 up drops the whole name, leaving the language token and set
        // code to carry the search.
        val searchName = if (asian != null) cleanName(name).takeIf { t -> t.none { c -> c.code >= 0x2e80 } } ?: "" else cleanName(name)
        val parts = buildList {
            add("pokemon")
            if (asian != null) add(asian.first)
            add(searchName)
            if (asian != null) add(setCode ?: "")  // set code instead of the set name
            add(num)
            // Same condition as the grade filter, so grader and grade go into the query only when
            // the results are also checked against them.
            if (graded && !grader.isNullOrBlank() && !grade.isNullOrBlank()) { add(grader); add(grade) }
            if (firstEdition) add("1st edition")
        }.filter { it.isNotBlank() }
        val query = parts.joinToString(" ")
        val enc = URLEncoder.encode(query, "UTF-8")
        val rate = eurRates()

        val all = mutableListOf<EbaySale>()
        val needsLogin = mutableListOf<String>()
        val errors = mutableListOf<String>()

        for (site in sites) {
            log?.invoke("eBay.$site lezen…")
            val url = "https://www.ebay.$site/sch/i.html?_nkw=$enc&LH_Sold=1&LH_Complete=1&_sop=13&_ipg=120"
            try {
                val json = reader.loadAndEval(url, SCRIPT)
                // A result without items skips the site without an error.
                val arr = json.optJSONArray("items") ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val title = o.optString("title").trim()
                    if (title.isBlank() || title.startsWith("Shop on eBay")) continue
                    // Only all-digit ids are kept, because the id is the cross-site de-duplication
                    // key.
                    val id = o.optString("id").takeIf { it.isNotEmpty() && it.all(Char::isDigit) } ?: continue
                    val (price, cur) = parsePrice(o.optString("price")) ?: continue
                    val fx = rate[cur] ?: 1.0
                    val shipRaw = o.optString("ship")
                    // org.json returns the text "null" for a JSON null, so that value counts as no
                    // shipping.
                    val shipAmt = parsePrice(shipRaw.takeIf { it.isNotBlank() && it != "null" })
                        ?.let { it.first * (rate[it.second] ?: 1.0) }
                    all += EbaySale(
                        site, id, title,
                        price, cur,
                        round2(price * fx),
                        shipAmt?.let { round2(it) },
                        parseSoldDate(o.optString("caption")),
                        o.optString("img").takeIf { it.startsWith("http") },
                        o.optString("cond").takeIf { it.isNotBlank() && it != "null" },
                    )
                }
            } catch (e: LoginRequiredException) {
                // A failure on one site is recorded and the loop goes on with the next site.
                needsLogin += site
            } catch (e: Exception) {
                errors += "eBay.$site: ${e.message}"
            }
        }

        // De-duplicate across sites, then filter.
        val found = all.distinctBy { it.itemId }
            .filterRelevant(num, graded, grader, grade, firstEdition)
            .let { f -> asian?.let { a -> f.filter { a.second.containsMatchIn(it.title) } } ?: f }  // keep only the card's own language version
        return EbayResult(found, needsLogin, errors, query)
    }

    /** Drops junk listings, wrong grade or slab status and unwanted 1st editions,
     *  prefers titles carrying the card number, newest first. */
    private fun List<EbaySale>.filterRelevant(num: String, graded: Boolean, grader: String?, grade: String?, firstEdition: Boolean): List<EbaySale> {
        var f = filterNot { JUNK.containsMatchIn(it.title) }
        // Graded: grader and grade must match; raw: no slabs
        f = if (graded && !grader.isNullOrBlank() && !grade.isNullOrBlank()) {
            f.filter { GradeParser.matches(it.title, grader, grade) }
        } else f.filterNot { s -> GradeParser.looksSlabbed(s.title) }
        // When 1st edition is wanted, the query already asks for it and nothing is removed here.
        if (!firstEdition) f = f.filterNot {
            Regex("""1st\s*ed|1\.\s*edition|erste\s*edition|first\s*edition""", RegexOption.IGNORE_CASE).containsMatchIn(it.title)
        }
        // Number match (leading zeros allowed), used only if enough titles carry it.
        val strict = Regex("(?<![\\d])0*" + Regex.escape(num) + "(?![\\d])")
        val withNum = f.filter { strict.containsMatchIn(it.title) }
        // The number-matching subset wins when at least 3 titles carry the number, or at least
        // half by integer division. 4 of 10 and 2 of 4 both keep the subset, 1 of 3 does too (3/2
        // = 1), but 1 of 5 keeps the full list.
        f = if (withNum.size >= 3 || (withNum.isNotEmpty() && withNum.size >= f.size / 2)) withNum else f
        // Listings without a parsed date sort last.
        return f.sortedByDescending { it.soldAt ?: 0L }  // newest first
    }

    /**
     * Rounds to cents, so 8.6049 gives 8.6.
     */
    private fun round2(v: Double) = (100 * v).roundToLong() / 100.0

    companion object {
        /** Sign-in page of the given eBay site. */
        fun signInUrl(site: String) = "https://signin.ebay.$site/ws/eBayISAPI.dll?SignIn"
        val SITES = listOf("de", "nl", "com", "co.uk")

        private val JUNK = Regex("""\b(proxy|custom|orica|replica|fake|fan\s*-?\s*art|art\s*card|metal|metall|gold(en)?\s*metal|sticker|lot|bundle|konvolut|sammlung|collection|choose|pick|auswahl|empty\s*slab|case\s*only|nur\s*(die\s*)?hülle|binder|display\s*case)\b""", RegexOption.IGNORE_CASE)

        /** Page script: "signin" on sign-in or captcha pages, "loading" until result
         *  cards or eBay's no-results marker exist, then up to 60 cards ("ok");
         *  s-card layout with s-item fallback. */
        private const val SCRIPT = """
            var h = location.hostname;
            if (h.indexOf('signin.') === 0 || location.pathname.indexOf('/signin') >= 0) return JSON.stringify({state:'signin'});
            if (location.pathname.indexOf('captcha') >= 0 || location.pathname.indexOf('splashui') >= 0) return JSON.stringify({state:'signin', captcha:true});
            if (document.readyState !== 'complete' || h.indexOf('ebay.') < 0) return JSON.stringify({state:'loading'});
            var cards = Array.prototype.slice.call(document.querySelectorAll('li.s-card[data-listingid], li.s-item[data-listingid]'));
            var none = document.querySelector('.srp-save-null-search, .srp-controls__count-heading');
            if (!cards.length && !none) return JSON.stringify({state:'loading'});
            var out = cards.slice(0, 60).map(function(c){
              function q(s){ var e = c.querySelector(s); return e ? e.innerText.trim() : null; }
              var rows = Array.prototype.slice.call(c.querySelectorAll('.s-card__attribute-row, .s-item__shipping, .s-item__logisticsCost')).map(function(x){ return x.innerText.trim(); });
              var ship = rows.filter(function(r){ return r.charAt(0) === '+'; })[0] || null;
              var img = c.querySelector('img');
              return {
                id: c.getAttribute('data-listingid'),
                title: (q('.s-card__title') || q('.s-item__title') || '').split(String.fromCharCode(10))[0],
                caption: q('.s-card__caption') || q('.s-item__caption') || q('.s-item__title--tag'),
                price: q('.s-card__price') || q('.s-item__price'),
                ship: ship,
                cond: q('.s-card__subtitle') || q('.SECONDARY_INFO'),
                img: img ? (img.getAttribute('src') || img.getAttribute('data-src')) : null
              };
            });
            return JSON.stringify({state:'ok', items: out});
        """

        /** Day, month name (first 3 letters) and a 20xx year, in any order/case. */
        fun parseSoldDate(caption: String?): Long? {
            if (caption.isNullOrBlank()) return null
            val s = caption.lowercase()
            // The month is the first word whose first three letters are a key in MONTHS, so longer
            // and dotted month names also match.
            val month = Regex("""\b(\p{L}{3})\p{L}*\.?""").findAll(s)
                .mapNotNull { MONTHS[it.groupValues[1]] }.firstOrNull() ?: return null
            val year = Regex("""\b(20\d\d)\b""").find(s)?.groupValues?.get(1)?.toInt() ?: return null
            // A four-digit year cannot match the one- or two-digit pattern, so the first value
            // from 1 to 31 is the day.
            val day = Regex("""\b(\d{1,2})\b""").findAll(s).map { it.groupValues[1].toInt() }
                .firstOrNull { it in 1..31 } ?: return null
            return Calendar.getInstance().apply {
                // clear() resets every field first, so no current time or seconds leak into the
                // result. The time is set to noon in the device's default time zone.
                clear(); set(year, month, day, 12, 0)  // noon of that day
            }.timeInMillis
        }

        private val MONTHS = mapOf(
            "jan" to 0, "feb" to 1, "mar" to 2, "mär" to 2, "maa" to 2, "mrt" to 2,
            "apr" to 3, "may" to 4, "mai" to 4, "mei" to 4, "jun" to 5,
            "jul" to 6, "aug" to 7, "sep" to 8, "oct" to 9, "okt" to 9,
            "nov" to 10, "dec" to 11, "dez" to 11,
        )

        // language → (search token, regex a title of that language must match)
        private val ASIAN = mapOf(
            "Japanese" to ("japanese" to Regex("japan|jap\\b|jpn|\\bjp\\b|日本", RegexOption.IGNORE_CASE)),
            "Korean" to ("korean" to Regex("korea|\\bkor\\b|\\bkr\\b|한국", RegexOption.IGNORE_CASE)),
            "S-Chinese" to ("chinese" to Regex("chin|\\bchn\\b|\\bcn\\b|中文|简体", RegexOption.IGNORE_CASE)),
            "T-Chinese" to ("chinese" to Regex("chin|\\bchn\\b|\\btw\\b|中文|繁體", RegexOption.IGNORE_CASE)),
        )

        /** "€ 12,50" → (12.5, EUR) / "US $9.99" → (9.99, USD) */
        fun parsePrice(s: String?): Pair<Double, String>? {
            if (s.isNullOrBlank()) return null
            val t = s.replace('\u00A0', ' ')
            val cur = when {
                // The euro is checked first, and any dollar sign counts as USD. Text with no
                // currency marker is treated as euros.
                t.contains("EUR") || t.contains('€') -> "EUR"
                t.contains('£') || t.contains("GBP") -> "GBP"
                t.contains('$') || t.contains("USD") -> "USD"
                else -> "EUR"
            }
            val num = Regex("""\d[\d.,\s]*""").find(t)?.value?.trim()?.replace(" ", "") ?: return null
            // Last separator with exactly 2 trailing digits is the decimal point
            val norm = run {
                val idx = maxOf(num.lastIndexOf(','), num.lastIndexOf('.'))
                // "1.234,56" and "1,234.56" both give 1234.56, and "1.234" gives 1234.
                if (idx >= 0 && num.length - idx - 1 == 2)
                    num.substring(0, idx).replace(",", "").replace(".", "") + "." + num.substring(idx + 1)
                else num.replace(",", "").replace(".", "")
            }
            return (norm.toDoubleOrNull() ?: return null) to cur
        }

        fun cleanName(name: String): String =
            name.replace("☆", " gold star ").replace("δ", " ").replace("★", " star ")
                .replace(Regex("\\s+"), " ").trim()
    }
}
