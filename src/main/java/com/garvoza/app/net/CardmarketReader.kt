/*
 * Drives one attached WebView through Cardmarket pages and pulls offers, set lists and product
 * links out of the DOM by running injected JavaScript. Each loading entry point takes the mutex,
 * switches to the main thread, blanks the page, loads the URL, then polls a script every 600–700
 * ms. Polling stops when the script reports state ok, when a challenge page persists for 10 s,
 * when a rate-limit page appears, or when the deadline passes. attach must be called first.
 * rateLimitedUntil and expansionCache are shared across calls, and read hands its final reading to
 * toPage, which parses euro strings, checks the country filter and picks the info prices.
 */
package com.garvoza.app.net

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garvoza.app.data.CARDMARKET_CONDITION_IDS
import com.garvoza.app.data.CARDMARKET_COUNTRY_IDS
import com.garvoza.app.data.CARDMARKET_LANGUAGE_IDS
import com.garvoza.app.data.COUNTRY_NAMES
import com.garvoza.app.data.Listing
import com.garvoza.app.scan.GradeParser
import com.garvoza.app.util.AppLog
import java.io.IOException
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads script results from a WebView as JSON objects or raw strings. Every call suspends until
 * the WebView callback answers, for at most 5 s.
 *
 * Lezer die Cardmarket in een verborgen WebView laadt (die ook Cloudflare-pagina's
 * doorloopt zoals een gewone browser) en de aanbiedingen rechtstreeks uit de DOM leest.
 *
 * Filteren doen we via URL-parameters: Cardmarket filtert dan echt aan zijn kant.
 */
class CardmarketReader(@Suppress("UNUSED_PARAMETER") context: Context? = null) {

    // Setlijst van Cardmarket (idExpansion, naam); één keer per sessie opgehaald.
    @Volatile private var expansionCache: List<Pair<Int, String>>? = null

    /**
     * The single WebView that every load goes through. attach sets it and detach clears it; while
     * it is null, read, loadAndRun and loadAndEval throw IOException.
     */
    private var webView: WebView? = null
    /**
     * Serializes page loads, because each entry point navigates the same WebView. kotlinx Mutex is
     * not reentrant, so code holding it must not call another locking method; the helpers
     * evaluate, evaluateRaw and loadMoreRows take no lock and rely on the caller's.
     */
    private val mutex = Mutex()

    /**
     * JavaScript must be on for the polling scripts and evaluateJavascript to work. A plain
     * WebViewClient keeps navigation inside this view instead of handing links to an external
     * browser.
     */
    fun attach(view: WebView) {
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.loadsImagesAutomatically = false  // sneller en minder verkeer
        view.settings.useWideViewPort = true
        view.webViewClient = WebViewClient()
        webView = view
    }

    /**
     * Clears the reference only when the same instance is passed. A late detach from an older view
     * therefore does not drop a newer view attached since.
     */
    fun detach(view: WebView) {
        if (webView === view) webView = null
    }

    /**
     * True once a WebView is attached; it says nothing about whether a page is loaded.
     */
    fun isReady(): Boolean = webView != null

    /**
     * Bouw de filter-URL. Cardmarket filtert met querystring-parameters:
     *   sellerCountry (komma-lijst van land-ids), language, minCondition (numerieke id),
     *   isFirstEd, isReverseHolo.
     */
    fun filteredUrl(
        productUrl: String,
        country: String?,        // komma-gescheiden
        language: String?,
        minCondition: String?,
        firstEdition: Boolean = false,
        reverseHolo: Boolean = false,
    ): String {
        // Drops any fragment first, so the query parameters end up before the '#' and are not
        // swallowed by it.
        val base = productUrl.substringBefore('#')
        val params = mutableListOf<String>()
        country?.let { c ->
            val ids = c.split(',').mapNotNull { CARDMARKET_COUNTRY_IDS[it.trim()] }
            // Names are trimmed and looked up one by one, and names missing from the map are
            // skipped silently. The parameter is added only if at least one name mapped, so "XX,
            // YY" with both unknown adds nothing.
            if (ids.isNotEmpty()) params += "sellerCountry=" + ids.joinToString(",")
        }
        // Language and minimum condition are added only when their key exists in the id map; an
        // unknown value simply leaves that filter off.
        language?.let { l -> CARDMARKET_LANGUAGE_IDS[l]?.let { params += "language=$it" } }
        minCondition?.let { m -> CARDMARKET_CONDITION_IDS[m]?.let { params += "minCondition=$it" } }
        if (firstEdition) params += "isFirstEd=Y"
        if (reverseHolo) params += "isReverseHolo=Y"
        // With no filters the URL comes back unchanged apart from the removed fragment.
        if (params.isEmpty()) return base
        // Keeps an existing query intact. For example, "...Charizard?x=1" plus two filters becomes
        // "...Charizard?x=1&a&b"; a URL without '?' gets "?a&b" instead.
        val sep = if (base.contains('?')) "&" else "?"
        return base + sep + params.joinToString("&")
    }

    // Na Cloudflare-fout 1015 een tijd niets meer laden.
    @Volatile private var rateLimitedUntil: Long = 0L

    /**
     * Fails fast while a block from rateLimited is still running. The minutes are rounded up by
     * integer division plus one: 61 000 ms left reads as 2 min, and 30 000 ms left reads as 1 min.
     */
    private fun checkRateLimit() {
        val left = rateLimitedUntil - System.currentTimeMillis()
        if (left > 0) throw CardmarketRateLimitedException(
            "Cardmarket blokkeert deze telefoon nog ongeveer ${left / 60_000 + 1} min (te veel verzoeken " +
                "achter elkaar). Probeer het daarna opnieuw.")
    }

    /**
     * Starts a 15-minute block and returns the exception rather than throwing it, so callers write
     * `throw rateLimited(url)`. Until the block ends, read and loadAndRun stop in checkRateLimit
     * without loading anything; loadAndEval does not check it.
     */
    private fun rateLimited(url: String): CardmarketRateLimitedException {
        rateLimitedUntil = System.currentTimeMillis() + 15 * 60_000L
        AppLog.error("Cardmarket: Cloudflare-fout 1015 (rate limited) op $url; een kwartier niets laden")
        return CardmarketRateLimitedException(
            "Cardmarket blokkeert deze telefoon tijdelijk: te veel verzoeken achter elkaar " +
                "(Cloudflare-fout 1015). Dat gaat vanzelf over; wacht een kwartier en probeer het dan opnieuw.")
    }

    /** Laad een gefilterde productpagina en lees de aanbiedingen. */
    suspend fun read(
        productUrl: String,
        country: String?,
        language: String?,
        minCondition: String?,
        timeoutMs: Long = 35_000L,
        log: ((String) -> Unit)? = null,
        // Klik dit aantal keer op "Meer laden" voor meer rijen; 0 = alleen de eerste lading.
        loadMore: Int = 0,
        firstEdition: Boolean = false,
        reverseHolo: Boolean = false,
    ): CardmarketPage = mutex.withLock {
        // WebView methods must run on the Android main thread, so the whole load-and-poll loop
        // runs there; the delays suspend rather than block it.
        withContext(Dispatchers.Main) {
            // The checks run before anything is loaded. A missing view, a non-Cardmarket link or
            // an active rate-limit block each throw without touching the page.
            val view = webView ?: throw IOException("Cardmarket-lezer is nog niet klaar. Probeer het zo opnieuw.")
            if (!CardmarketLinks.isCardmarket(productUrl)) throw IOException("Geen Cardmarket-link.")
            checkRateLimit()
            val url = filteredUrl(productUrl, country, language, minCondition, firstEdition, reverseHolo)

            // Begin met een schone pagina zodat we geen oude data lezen.
            view.stopLoading()
            // Loading about:blank and waiting 150 ms empties the DOM, so the first poll cannot
            // read rows left over from the previous product.
            view.loadUrl("about:blank")
            delay(150)
            view.loadUrl(url)
            // Gives the new page a 1.2 s head start before the first poll.
            delay(1200)

            // The deadline counts from after the initial delays, so wall time is roughly timeoutMs
            // plus 1.35 s, plus up to 5 s for the final peek.
            val deadline = System.currentTimeMillis() + timeoutMs
            // lastOk is the most recent ok reading, kept as a fallback for the timeout path.
            var lastOk: JSONObject? = null
            // lastCount starts at -1 so the first ok reading never counts as a repeat.
            var lastCount = -1
            // stable counts consecutive ok readings whose row count equals the previous one.
            var stable = 0
            var sawChallenge = false
            var challengeSince = 0L
            // Diagnose van wat de WebView wel zag, voor als het misgaat.
            val trace = StringBuilder()
            // traceLast and traceN hold the current run of identical states. They are flushed into
            // trace only when the state changes.
            var traceLast = ""; var traceN = 0
            // Run-length encodes poll outcomes. loading, loading, loading, ok(complete,12) becomes
            // "loading×3 " once the ok arrives, and the ok entry waits in traceLast.
            fun traceAdd(s: String) {
                if (s == traceLast) traceN++ else {
                    if (traceLast.isNotEmpty()) trace.append(traceLast).append(if (traceN > 1) "×$traceN " else " ")
                    traceLast = s; traceN = 1
                }
            }
            // Adding an empty state forces the pending run out. The example above then yields
            // "loading×3 ok(complete,12)". Each exit path calls it once.
            fun traceDone() = run { traceAdd(""); trace.toString().trim() }
            // Shortens the URL for log lines to the part after "Products/", without the query,
            // capped at 60 characters.
            fun shortUrl(u: String) = u.substringAfter("Products/").substringBefore("?").take(60)
            while (System.currentTimeMillis() < deadline) {
                // A null result (no callback within 5 s or unparsable output) becomes an empty
                // object. Its state "" is traced as geen-antwoord and, being no challenge, resets
                // the challenge timer.
                val r = evaluate(view, EXTRACT_SCRIPT) ?: JSONObject()
                val state = r.optString("state")
                // Each poll adds one trace token: ok(readyState,rowCount), geen-antwoord, or the
                // state name with up to 80 characters of any script error appended.
                traceAdd(when (state) {
                    "ok" -> "ok(${r.optString("ready")},${r.optJSONArray("rows")?.length() ?: 0})"
                    "" -> "geen-antwoord"
                    else -> state + (if (r.optString("error").isBlank()) "" else "(fout: ${r.optString("error").take(80)})")
                })
                log?.let {
                    // Seconds since the first poll, because deadline minus timeoutMs is the poll
                    // start; formatted with one decimal.
                    val elapsed = (System.currentTimeMillis() - (deadline - timeoutMs)) / 1000.0
                    val st = state.ifBlank { "geen antwoord" }
                    it("%.1fs: %s%s".format(elapsed, st,
                        if (state == "ok") " (${r.optString("ready")}, ${r.optJSONArray("rows")?.length() ?: 0} rijen)" else ""))
                }
                // A 1015 page is final for this call. The method throws at once and starts the
                // 15-minute block.
                if (state == "ratelimited") { throw rateLimited(url) }   // geen zin om door te laden
                // sawChallenge remembers that any challenge appeared, which decides the exception
                // type after a timeout.
                if (state == "challenge") {
                    sawChallenge = true
                    // The timer starts at the first challenge reading, and any other reading
                    // resets it. Only an unbroken 10 s of challenge readings aborts the load.
                    if (challengeSince == 0L) challengeSince = System.currentTimeMillis()
                    // Blijft de controle langer dan 10 s staan, dan opgeven.
                    if (System.currentTimeMillis() - challengeSince > 10_000) throw CardmarketChallengeException(url)
                } else challengeSince = 0L
                if (state == "ok") {
                    val rows = r.optJSONArray("rows")
                    val count = rows?.length() ?: 0
                    val ready = r.optString("ready")
                    // Example: counts 0, 8, 8 give stable 0, 0, 1; a change resets stable and
                    // records the new count.
                    if (count == lastCount) stable++ else { stable = 0; lastCount = count }
                    lastOk = r
                    // Klaar als er rijen zijn en het aantal stabiel is; een nog ladende pagina
                    // krijgt een poll extra.
                    val settled = if (ready == "complete") 1 else 2
                    // The trace is logged once here with the final row count, just before the page
                    // is built.
                    if (count > 0 && stable >= settled) {
                        AppLog.info("Cardmarket-lezer ${shortUrl(url)}: ${traceDone()} → $count rijen")
                        // When more rows were requested, the reading with the most rows from
                        // loadMoreRows is used; if no click added rows, the current reading r is
                        // used instead.
                        if (loadMore > 0) {
                            return@withContext toPage(loadMoreRows(view, count, loadMore, log) ?: r, country, productUrl)
                        }
                        return@withContext toPage(r, country, productUrl)
                    }
                    // Geen aanbod: na een paar stabiele polls klaar in plaats van de hele timeout af te wachten.
                    if (count == 0 && stable >= (if (ready == "complete") 4 else 8)) {
                        AppLog.info("Cardmarket-lezer ${shortUrl(url)}: ${traceDone()} → geen aanbod")
                        return@withContext toPage(r, country, productUrl)
                    }
                }
                // 700 ms between polls, on top of the time evaluate itself takes.
                delay(700)
            }
            // Diagnostic snapshot taken only after a timeout. It records the title, readyState,
            // counts of rows, seller links and euro-price elements, short ancestor class paths and
            // the start of the body text. It is only logged and does not change the outcome.
            val peek = evaluate(view, """(function(){try{
                var cls=function(e){var o=[];var d=0;while(e&&e!==document.body&&d<4){o.push((e.tagName||'').toLowerCase()+(e.className&&typeof e.className==='string'?'.'+e.className.trim().split(/\s+/).slice(0,2).join('.'):'')+(e.id?'#'+e.id:''));e=e.parentElement;d++;}return o.join(' < ');};
                var firstSeller=document.querySelector('a[href*="/Users/"]');
                var priceEls=Array.prototype.slice.call(document.querySelectorAll('span,div,td,strong')).filter(function(e){return e.children.length===0&&/^\s*\d+[.,]\d{2}\s*€\s*${'$'}/.test(e.innerText||'');});
                return JSON.stringify({state:'peek',title:document.title,ready:document.readyState,href:location.href.slice(0,120),
                  dom:{articleRows:document.querySelectorAll('.article-row').length,sellerLinks:document.querySelectorAll('a[href*="/Users/"]').length,priceEls:priceEls.length,h1:!!document.querySelector('h1'),dt:document.querySelectorAll('dl dt').length,
                       seller:firstSeller?cls(firstSeller):null,price:priceEls[0]?cls(priceEls[0]):null,testids:Array.prototype.slice.call(document.querySelectorAll('[data-testid]')).slice(0,12).map(function(e){return e.getAttribute('data-testid')})},
                  text:(document.body?document.body.innerText:'').replace(/\s+/g,' ').slice(0,160)})}catch(e){return JSON.stringify({state:'peek',err:String(e)})}})()""")
            // The log line joins the trace and up to 1200 characters of the snapshot, or says the
            // browser gave no answer.
            AppLog.info("Cardmarket-lezer ${shortUrl(url)}: TIME-OUT na ${timeoutMs / 1000}s: ${traceDone()} | " +
                "pagina: ${peek?.toString()?.take(1200) ?: "geen antwoord van de browser"}")
            // If any ok reading arrived, for example with row counts that kept changing until the
            // deadline, the last one is returned instead of failing.
            lastOk?.let { return@withContext toPage(it, country, productUrl) }
            // With no ok reading, a challenge seen at any point gives
            // CardmarketChallengeException. Otherwise a generic IOException is thrown.
            if (sawChallenge) throw CardmarketChallengeException(url)
            throw IOException("Cardmarket reageerde niet op tijd. Controleer je internet en probeer het opnieuw.")
        }
    }

    /**
     * Laad een Cardmarket-pagina en voer [body] uit zodra de pagina geladen is en er geen
     * Cloudflare-controle staat. [body] moet zelf een JSON-string met `state` teruggeven.
     */
    private suspend fun loadAndRun(url: String, body: String, timeoutMs: Long = 30_000L): JSONObject = mutex.withLock {
        // Same load sequence as read, but generic. The caller's script fragment runs only after a
        // guard has ruled out a wrong host, a loading page, a rate-limit page and a challenge
        // page, and the first state ok is returned whole.
        withContext(Dispatchers.Main) {
            val view = webView ?: throw IOException("Cardmarket-lezer is nog niet klaar.")
            if (!CardmarketLinks.isCardmarket(url)) throw IOException("Geen Cardmarket-link.")
            checkRateLimit()
            view.stopLoading()
            view.loadUrl("about:blank")
            delay(150)
            view.loadUrl(url)
            delay(1200)
            // LENIENT is a textual token that every poll replaces with true or false. A missing
            // h1, or an h1 showing only the hostname, counts as challenge; challenge words under a
            // real h1 count as still loading. Any exception inside counts as loading.
            val script = """
                (function(){
                  try {
                    if (!/(^|\.)cardmarket\.com${'$'}/.test(location.hostname) || document.readyState === 'loading') return JSON.stringify({state:'loading'});
                    // Ingelogd blijft "complete" soms uit (meldingen/trackers); na een paar seconden is "interactive" goed genoeg.
                    if (!LENIENT && document.readyState !== 'complete') return JSON.stringify({state:'loading'});
                    var t = document.title || '';
                    var text = document.body ? document.body.innerText.slice(0, 400) : '';
                    var h1 = document.querySelector('h1');
                    if (/error 1015|rate limited|banned you temporarily/i.test(t + ' ' + text)) return JSON.stringify({state:'ratelimited'});
                    if (!h1 || h1.innerText.trim() === location.hostname || /just a moment|ogenblik|even geduld|verif|beveiliging|mens bent|human|schadelijke bots|security service/i.test(t + ' ' + text)) {
                      return JSON.stringify({state: h1 && h1.innerText.trim() !== location.hostname ? 'loading' : 'challenge'});
                    }
                    $body
                  } catch (e) { return JSON.stringify({state:'loading'}); }
                })();
            """.trimIndent()
            val deadline = System.currentTimeMillis() + timeoutMs
            val started = System.currentTimeMillis()
            var challengeSince = 0L
            while (System.currentTimeMillis() < deadline) {
                // Na 8 s is ook een niet volledig geladen pagina goed genoeg.
                val lenient = System.currentTimeMillis() - started > 8_000
                // The token is substituted anew on each poll, so the same script switches to
                // lenient mid-loop.
                val r = evaluate(view, script.replace("LENIENT", lenient.toString())) ?: JSONObject()
                // Only ok ends the loop successfully. loading, an empty answer or any unknown
                // state resets the challenge timer just as in read.
                when (r.optString("state")) {
                    "ok" -> return@withContext r
                    "ratelimited" -> throw rateLimited(url)
                    "challenge" -> {
                        if (challengeSince == 0L) challengeSince = System.currentTimeMillis()
                        if (System.currentTimeMillis() - challengeSince > 10_000) throw CardmarketChallengeException(url)
                    }
                    else -> challengeSince = 0L
                }
                delay(700)
            }
            // Reached only when no ok came before the deadline; a challenge alone never reaches
            // this line unless it was interrupted before lasting 10 s.
            throw IOException("Cardmarket reageerde niet op tijd.")
        }
    }

    /**
     * Laad een pagina en voer [body] herhaald uit tot die `state:'ok'` teruggeeft;
     * `state:'signin'` betekent dat inloggen nodig is.
     */
    suspend fun loadAndEval(url: String, body: String, timeoutMs: Long = 25_000L): JSONObject = mutex.withLock {
        // Unlike read and loadAndRun, this checks neither the Cardmarket host nor the rate-limit
        // block, and it has no challenge detection. The body runs inside a try, so a thrown error
        // reads as loading. state signin throws LoginRequiredException immediately, and polls run
        // every 600 ms after a 1 s head start.
        withContext(Dispatchers.Main) {
            val view = webView ?: throw IOException("Lezer is nog niet klaar.")
            view.stopLoading()
            view.loadUrl("about:blank")
            delay(150)
            view.loadUrl(url)
            delay(1000)
            val script = "(function(){ try { $body } catch (e) { return JSON.stringify({state:'loading', err: String(e)}); } })();"
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                val r = evaluate(view, script) ?: JSONObject()
                val state = r.optString("state")
                if (state == "ok") return@withContext r
                if (state == "signin") throw LoginRequiredException(url)
                delay(600)
            }
            throw IOException("Pagina reageerde niet op tijd.")
        }
    }

    /** Naam zonder accenten, hoofdletters, spaties en leestekens, om setnamen te vergelijken. */
    private fun normName(s: String): String =
        Regex("\\p{M}+").replace(Normalizer.normalize(s, Normalizer.Form.NFD), "")
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }

    /**
     * Returns the cached set list if present. Otherwise it reads the idExpansion select on the
     * Singles page through loadAndRun, which takes the mutex.
     */
    private suspend fun expansions(): List<Pair<Int, String>> {
        expansionCache?.let { return it }
        val r = loadAndRun(
            "https://www.cardmarket.com/en/Pokemon/Products/Singles",
            """var s = document.querySelector('select[name="idExpansion"]');
               if (!s) return JSON.stringify({state:'loading'});
               return JSON.stringify({state:'ok', opts: [].slice.call(s.options).map(function(o){ return [o.value, o.text.trim()]; })});""")
        // Each option arrives as a [value, text] pair.
        val arr = r.optJSONArray("opts") ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONArray(i) ?: return@mapNotNull null
            // Options whose value is not a positive integer are skipped, so a leading placeholder
            // option never becomes a set id.
            val id = o.optString(0).toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            id to o.optString(1)
        }
        // Only a non-empty list is cached, so an empty read is retried on the next call. Two
        // concurrent first calls can both load the page.
        if (list.isNotEmpty()) expansionCache = list
        return list
    }

    /** Kies de set waarvan de naam het best op [setName] lijkt; null als niets in de buurt komt. */
    private fun bestExpansion(options: List<Pair<Int, String>>, setName: String): Int? {
        // normName decomposes accents, strips the marks, lowercases and keeps letters and digits,
        // so "Pokémon GO" becomes "pokemongo" and "Scarlet & Violet" becomes "scarletviolet".
        val want = normName(setName)
        // A name with no letters or digits matches nothing.
        if (want.isEmpty()) return null
        return options.map { (id, name) ->
            val n = normName(name)
            // Scoring works as follows: an exact match scores 1000, "ex"+name or name+"set" scores
            // 900, an option containing the wanted name scores 500 minus the extra length, and an
            // option of at least 4 characters inside the wanted name scores 300 minus the missing
            // length. For example, "obsidian" against "Obsidian Flames" scores 500 − 6 = 494.
            val score = when {
                n == want -> 1000
                n == "ex$want" || n == want + "set" -> 900
                n.contains(want) -> 500 - (n.length - want.length)
                want.contains(n) && n.length >= 4 -> 300 - (want.length - n.length)
                else -> 0
            }
            // Scores of zero or below are dropped. maxByOrNull keeps the first option on a tie, so
            // list order breaks ties.
            id to score
        }.filter { it.second > 0 }.maxByOrNull { it.second }?.first
    }

    /** Zoek de productpagina van een kaart via de setnaam, de kaartnaam en het kaartnummer. */
    suspend fun findProductUrl(setName: String, cardName: String, number: String): String? {
        // An unknown set returns null before any search page is loaded.
        val idExpansion = bestExpansion(expansions(), setName) ?: return null
        // Eerste woord van de naam met minstens drie letters als zoekterm.
        val word = cardName.split(Regex("\\s+"))
            .map { w -> w.filter { it.isLetter() || it == '-' || it == '.' } }
            .firstOrNull { w -> w.count { it.isLetter() } >= 3 } ?: return null
        // Searches within the chosen set. The search word is the first token that still has three
        // letters after keeping only letters, '-' and '.'; for "Mr. Mime V" that is "Mime", since
        // "Mr." has two.
        val r = loadAndRun(
            "https://www.cardmarket.com/en/Pokemon/Products/Singles?idExpansion=$idExpansion&searchString=" +
                URLEncoder.encode(word, "UTF-8"),
            """var out = [];
               [].slice.call(document.querySelectorAll('a[href*="/Products/Singles/"]')).forEach(function(a){
                 var t = (a.innerText || '').split(String.fromCharCode(10))[0].trim();
                 if (t) out.push([t, a.href]);
               });
               return JSON.stringify({state:'ok', links: out});""")
        // Duplicate hrefs are removed, keeping the first title seen for each link.
        val arr = r.optJSONArray("links") ?: JSONArray()
        val links = (0 until arr.length())
            .mapNotNull { i -> arr.optJSONArray(i)?.let { it.optString(0) to it.optString(1) } }
            .distinctBy { it.second }
        // Gewenst nummer: letters vooraan behouden, voorloopnullen van het getal weg ("SV007/100" -> "SV7").
        val num = number.substringBefore('/').trim().uppercase(Locale.ROOT)
        // Example: "SV007/100" becomes "SV007", with prefix "SV"; the digits "007" lose their
        // zeros, giving "SV7".
        val prefix = num.takeWhile { it.isLetter() }
        // An all-zero number such as "000" becomes "0", so wanted always has at least one
        // character for the first() call below.
        val wanted = prefix + num.drop(prefix.length).trimStart('0').ifEmpty { "0" }
        // Nummer uit de titel, bv. "Pikachu (SV 007)" -> "SV7" of "7".
        fun codeNumber(text: String): String? {
            // Reads the last parenthesised group at the end of a title and takes its last
            // whitespace token. "Pikachu (SV007)" gives "SV007", and "(MEG 012)" gives "012".
            val code = Regex("\\(([^()]+)\\)\\s*$").find(text)?.groupValues?.get(1) ?: return null
            val last = code.trim().split(Regex("\\s+")).last().uppercase(Locale.ROOT)
            // A token without trailing digits, such as "PROMO", is compared as it stands.
            val m = Regex("([A-Z]{0,3})(\\d+)$").find(last) ?: return last
            val digits = m.groupValues[2].trimStart('0').ifEmpty { "0" }
            // The letter prefix is kept only when the wanted number has one. "SV007" gives "SV7"
            // against "SV7" but "7" against a plain "7".
            return if (wanted.first().isLetter()) m.groupValues[1] + digits else digits
        }
        val match = links.filter { codeNumber(it.first) == wanted }
        // Choice order: a single number match wins; among several, the first whose title contains
        // the search word wins, else the first match. With no number match, a search returning
        // exactly one link wins. Otherwise the result is null.
        val chosen = when {
            match.size == 1 -> match.first().second
            match.size > 1 -> match.firstOrNull { it.first.contains(word, ignoreCase = true) }?.second
                ?: match.first().second
            links.size == 1 -> links.first().second
            else -> null
        }
        // The chosen link is returned only as CardmarketLinks.productUrlOrNull gives it back; a
        // null choice passes through.
        return CardmarketLinks.productUrlOrNull(chosen)
    }

    /**
     * Zoek een kaart via de setcode en het kaartnummer door de setpagina's te doorlopen.
     * Geeft de setnaam en de gevonden kaarten terug, of null als de set niet bestaat.
     */
    suspend fun findBySetCode(
        setCode: String,
        number: String,
        log: (String) -> Unit = {},
    ): Pair<String, List<SetCard>>? {
        // The code is compared uppercase against uppercased set names.
        val code = setCode.trim().uppercase(Locale.ROOT)
        val options = expansions()
        // Codes als "CSV3C" of "CBB2C" horen bij een "Gem Pack Vol. 3" of "Vol. 2".
        val gemVol = Regex("^C(?:BB|SV)(\\d{1,2})C$").find(code)?.groupValues?.get(1)?.toIntOrNull()
        // The code must stand alone in the set name. "SV3" matches a name containing "(SV3)" but
        // not one containing "SV3A". The Gem Pack volume pattern, which also accepts "Vol. 03", is
        // tried only when no name matches.
        val expansion = options.firstOrNull { (_, name) ->
            Regex("(?<![A-Z0-9])" + Regex.escape(code) + "(?![A-Z0-9])").containsMatchIn(name.uppercase(Locale.ROOT))
        } ?: gemVol?.let { vol ->
            options.firstOrNull { (_, name) ->
                Regex("gem\\s*pack.*vol\\.?\\s*0?$vol\\b", RegexOption.IGNORE_CASE).containsMatchIn(name)
            }
        }
        // On a miss, the names containing "gem" are logged to show which Gem Pack names were
        // available.
        if (expansion == null) {
            AppLog.info("Cardmarket: geen set voor $code (sets met 'gem': " +
                options.filter { it.second.contains("gem", ignoreCase = true) }.joinToString { it.second } + ")")
            return null
        }
        val (idExpansion, setName) = expansion
        AppLog.info("Cardmarket: set $code = $setName ($idExpansion)")
        // Same number normalisation as in findProductUrl: "TG05/30" becomes "TG5".
        val num = number.substringBefore('/').trim().uppercase(Locale.ROOT)
        val prefix = num.takeWhile { it.isLetter() }
        val wanted = prefix + num.drop(prefix.length).trimStart('0').ifEmpty { "0" }
        fun codeNumber(text: String): String? {
            val c = Regex("\\(([^()]+)\\)\\s*$").find(text)?.groupValues?.get(1) ?: return null
            val last = c.trim().split(Regex("\\s+")).last().uppercase(Locale.ROOT)
            val m = Regex("([A-Z]{0,3})(\\d+)$").find(last) ?: return last
            val digits = m.groupValues[2].trimStart('0').ifEmpty { "0" }
            // Same title parsing as in findProductUrl, using firstOrNull for the prefix test.
            return if (wanted.firstOrNull()?.isLetter() == true) m.groupValues[1] + digits else digits
        }
        // seen holds every URL across pages. A page that only repeats earlier links yields no
        // fresh cards and ends the loop.
        val seen = HashSet<String>()
        val matches = mutableListOf<SetCard>()
        var site = 1
        // Pages 1 to 15 at 50 cards each, so at most 750 listed cards are examined. Each page is a
        // separate locked loadAndRun call.
        while (site < 16) {
            log("Kaart zoeken in $setName (pagina $site)…")
            val r = loadAndRun(
                "https://www.cardmarket.com/en/Pokemon/Products/Singles?idExpansion=$idExpansion&perSite=50&site=$site",
                """var out = [];
                   [].slice.call(document.querySelectorAll('a[href*="/Products/Singles/"]')).forEach(function(a){
                     var t = (a.innerText || '').split(String.fromCharCode(10))[0].trim();
                     if (t) out.push([t, a.href]);
                   });
                   return JSON.stringify({state:'ok', links: out});""")
            val arr = r.optJSONArray("links") ?: JSONArray()
            val fresh = (0 until arr.length())
                .mapNotNull { i -> arr.optJSONArray(i)?.let { SetCard(it.optString(0), it.optString(1)) } }
                .filter { seen.add(it.url) }
            // The first page's size and up to three titles are logged to show whether the set
            // listing loaded at all.
            if (site == 1) {
                AppLog.info("Cardmarket: pagina 1 van $setName: ${fresh.size} kaarten, bijv. " +
                    fresh.take(3).joinToString { it.title })
            }
            // Matching cards get their URL passed through productUrlOrNull and are dropped when
            // that yields null.
            matches += fresh.filter { codeNumber(it.title) == wanted }
                .mapNotNull { card -> CardmarketLinks.productUrlOrNull(card.url)?.let { card.copy(url = it) } }
            // Doorzoeken zolang er niets gevonden is en de pagina nog nieuwe kaarten had.
            if (matches.isNotEmpty() || fresh.isEmpty()) break
            site++
        }
        AppLog.info("Cardmarket: $code $number → ${matches.size} kaart(en) " + matches.joinToString { it.title })
        // The set name is returned even with an empty match list, which distinguishes "set found,
        // card not" from a null result.
        return setName to matches.distinctBy { it.url }
    }

    /** Klik tot [times] keer op "Meer laden"; geeft de laatste uitlezing met meer rijen terug, of null. */
    private suspend fun loadMoreRows(
        view: WebView,
        startCount: Int,
        times: Int,
        log: ((String) -> Unit)?,
    ): JSONObject? {
        // count is the row total that the next click must exceed; latest stays null until some
        // click adds rows.
        var count = startCount
        var latest: JSONObject? = null
        repeat(times) {
            // The script answers 'none' when the button is missing, disabled or hidden.
            // evaluateRaw returns the JSON-encoded string, such as "\"clicked\"", hence the
            // contains check; null after 5 s also stops.
            val clicked = evaluateRaw(view,
                "(function(){var b=document.getElementById('loadMoreButton');if(!b||b.disabled||getComputedStyle(b).display==='none')return 'none';b.click();return 'clicked';})()")
            if (clicked?.contains("clicked") != true) {
                // The button is absent or disabled in either case, so no separate error is raised.
                log?.invoke("Meer laden niet mogelijk (niet ingelogd of alles al getoond)")
                return latest
            }
            // Wacht tot er nieuwe rijen bij zijn gekomen (maximaal 20 pogingen).
            var grew = false
            var tries = 0
            while (tries < 20) {
                delay(400)
                val r = evaluate(view, EXTRACT_SCRIPT)
                val n = r?.optJSONArray("rows")?.length() ?: 0
                // Only a reading with more rows than before is kept, so latest is always the
                // largest reading so far.
                if (r != null && n > count) {
                    count = n
                    latest = r
                    grew = true
                    break
                }
                tries++
            }
            log?.invoke("Meer geladen: $count rijen")
            // A click that added no rows ends the loop. After earlier growth the best reading is
            // still returned, and with none the result is null.
            if (!grew) return latest
        }
        return latest
    }

    /**
     * Führt [script] im WebView aus und liest das Ergebnis als JSON-Objekt. Das Skript liefert einen
     * JSON-String, den evaluateJavascript nochmals als JSON-Wert kodiert; daher der Umweg über ein
     * Array. null, wenn kein oder kein gültiges Ergebnis kommt.
     */
    private suspend fun evaluate(view: WebView, script: String): JSONObject? =
        withContext(Dispatchers.Main) { withTimeoutOrNull(5_000L) {
            // Waits at most 5 s. The callback can still arrive after the timeout has cancelled the
            // wait, and the isActive check stops it from resuming a finished continuation.
            suspendCancellableCoroutine<JSONObject?> { cont ->
                view.evaluateJavascript(script) { raw ->
                    val result = try {
                        // The literal "null" is what evaluateJavascript reports when the script
                        // yields null or undefined.
                        if (raw == null || raw == "null") null
                        else JSONObject(JSONArray("[$raw]").getString(0))
                    } catch (e: Exception) {
                        null
                    }
                    // Resumes with the decoded object, or with null when decoding failed.
                    if (cont.isActive) cont.resume(result)
                }
            }
        } }

    /** Führt [script] im WebView aus und liefert das Ergebnis unverändert. */
    private suspend fun evaluateRaw(view: WebView, script: String): String? =
        withContext(Dispatchers.Main) { withTimeoutOrNull(5_000L) {
            // Returns the raw callback text, still JSON-encoded, or null after 5 s.
            suspendCancellableCoroutine<String?> { cont ->
                view.evaluateJavascript(script) { raw ->
                    if (cont.isActive) cont.resume(raw)
                }
            }
        } }

    /**
     * Builds the page from one ok reading of EXTRACT_SCRIPT.
     */
    internal fun toPage(json: JSONObject, country: String?, requestedUrl: String): CardmarketPage {
        // The page's own URL, after any redirect, takes precedence over the requested one when
        // building the canonical product link.
        val canonical = CardmarketLinks.productUrlOrNull(json.optString("url"))
            ?: CardmarketLinks.productUrlOrNull(requestedUrl)
        // A reading without rows gives an empty list rather than an error.
        val rows = json.optJSONArray("rows") ?: JSONArray()
        // The title doubles as the card name for every listing on the page.
        val cardName = json.optString("title", "")
        // Rows whose price text parseEuro cannot read are dropped entirely.
        val listings = (0 until rows.length()).mapNotNull { i ->
            val o = rows.optJSONObject(i) ?: return@mapNotNull null
            val price = parseEuro(o.optString("price")) ?: return@mapNotNull null
            // An empty comment becomes null in the listing.
            val comment = o.optString("comment", "")
            // The grade label comes from GradeParser. If it finds none but the comment looks
            // slabbed, the field is "slab", otherwise null.
            val grade = GradeParser.parse(comment)
            Listing(
                o.optString("seller", "?"),
                o.optString("condition", ""),
                o.optString("language", ""),
                o.optInt("qty", 1),
                price,
                null,
                comment.ifBlank { null },
                cardName,
                "",
                canonical ?: requestedUrl,
                o.optString("location", "").ifBlank { null },
                grade?.label ?: (if (GradeParser.looksSlabbed(comment)) "slab" else null),
                o.optString("sellerType", "").ifBlank { null },
            )
        }
        // Controle of Cardmarket het landfilter echt toepaste: alleen zinvol als rijen een locatie hebben.
        val wantedNames = country?.split(',')?.mapNotNull { COUNTRY_NAMES[it.trim()] } ?: emptyList()
        // countryOk turns false only when the rows disprove the requested seller-country filter.
        var countryOk = true
        var filtered = listings
        // The check needs a requested country that maps to a name and at least one listing.
        if (wantedNames.isNotEmpty() && listings.isNotEmpty()) {
            // Rows without a location cannot confirm or disprove the filter.
            val withLocation = listings.filter { !it.location.isNullOrBlank() }
            // If no row carries a location, the filter is taken as applied.
            if (withLocation.isNotEmpty()) {
                // In-country rows are counted over all listings but compared with the located
                // ones. For example, with 10 rows, 8 located and 6 of those matching, 6 < 8 gives
                // countryOk false and keeps the 6. With 8 matching, all 10 rows stay.
                val inCountry = listings.filter { l ->
                    wantedNames.any { name -> l.location?.contains(name, ignoreCase = true) == true }
                }
                if (inCountry.size < withLocation.size) {
                    countryOk = false
                    filtered = inCountry
                }
            }
        }
        // info maps each price table label to its text.
        val info = json.optJSONObject("info") ?: JSONObject()
        // An idProduct that is absent or not numeric becomes null.
        val id = json.optString("idProduct", "").toLongOrNull()
        // The listings are sorted by price, cheapest first.
        val sorted = filtered.sortedBy { it.price }
        // Prijs uit de info-tabel; [reverse] kiest de reverse-holo-regels.
        fun infoValue(vararg keys: String, reverse: Boolean = false): Double? {
            // Labels are split on whether they mention "reverse", so plain lookups never read
            // reverse-holo lines and reverse lookups read only those.
            val names = info.keys().asSequence().toList()
                .filter { it.contains("reverse", ignoreCase = true) == reverse }
            // Keys are tried in order. The first label containing a key wins, but a value
            // parseEuro cannot read falls through to the next key.
            for (k in keys) {
                val match = names.firstOrNull { it.contains(k, ignoreCase = true) } ?: continue
                parseEuro(info.optString(match))?.let { return it }
            }
            return null
        }
        // "Price Trend" is tried first and "Trend" second, so a row carrying the full label is
        // preferred.
        val trend = infoValue("Price Trend", "Trend")
        val avg30 = infoValue("30-days", "30 days")
        val fromPrice = infoValue("From")
        val trendReverse = infoValue("Trend", reverse = true)
        val avg30Reverse = infoValue("30-days", "30 days", reverse = true)
        // Setcode uit de titel, bv. "... (MEG 012)".
        val setCode = Regex("\\(([^()]+)\\)\\s*$").find(cardName.lineSequence().firstOrNull() ?: "")
            ?.groupValues?.get(1)?.trim()
        // The image is kept only if imageUrlOrNull accepts its host.
        val image = imageUrlOrNull(json.optString("image", ""))
        // A short summary of title, readyState, raw row count and row count after the country
        // check goes into the page for diagnosis.
        val diag = "pagina '${cardName.lineSequence().firstOrNull() ?: ""}', status ${json.optString("ready")}, " +
            "rijen ${rows.length()}, na landcontrole ${filtered.size}"
        // The listings passed on are the sorted ones, after the country check.
        return CardmarketPage(canonical, id, sorted, trend, avg30, fromPrice, trendReverse, avg30Reverse,
            countryOk, diag, setCode, image)
    }

    /**
     * Shared helpers, plus the extraction script that read and loadMoreRows poll.
     */
    companion object {
        /** Alleen https-plaatjes van Cardmarket of TCGdex, anders null. */
        fun imageUrlOrNull(raw: String?): String? {
            // "//product-images.s3.cardmarket.com/a.jpg" becomes https and passes on its host
            // suffix, and an http link to assets.tcgdex.net is upgraded to https.
            var s = raw?.trim() ?: ""
            if (s.startsWith("//")) s = "https:$s"
            if (s.startsWith("http://")) s = "https://" + s.removePrefix("http://")
            if (!s.startsWith("https://")) return null
            // The host is cut at the first '/', '?' or '#'. A host carrying a port, such as
            // "cardmarket.com:443", matches none of the allowed forms.
            val host = s.removePrefix("https://").substringBefore('/').substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
            val ok = host == "cardmarket.com" || host.endsWith(".cardmarket.com") || host == "assets.tcgdex.net"
            // URLs longer than 500 characters are rejected along with other hosts.
            return if (ok && s.length <= 500) s else null
        }

        /**
         * Parses the first number in a price text, whatever currency sign surrounds it.
         */
        fun parseEuro(text: String?): Double? {
            if (text.isNullOrBlank()) return null
            // The first alternative takes grouped thousands such as "1.234,56" or "1 234,56", and
            // the second takes plain numbers such as "12,5".
            val m = Regex("""(\d{1,3}(?:[.,\s]\d{3})*(?:[.,]\d{1,2})?|\d+(?:[.,]\d{1,2})?)""").find(text) ?: return null
            // Neem alleen het numerieke deel, laat een eventuele trailing valutateken weg.
            val num = m.value.replace(" ", "")
            // Bepaal decimaalscheiding: de laatste van , of . is de decimaal.
            val lastComma = num.lastIndexOf(',')
            // The later of the two separators is read as the decimal point.
            val lastDot = num.lastIndexOf('.')
            // "1.234,56" gives "1234.56", "1,234.56" gives "1234.56", and "12,50" gives "12.50".
            // With no separator, the else branch leaves digits alone.
            val normalized = when {
                lastComma > lastDot -> num.replace(".", "").replace(',', '.')  // 1.234,56
                lastDot > lastComma -> num.replace(",", "")                     // 1,234.56
                else -> num.replace(",", "")
            }
            // Returns null if the cleaned text is still not a number.
            return normalized.toDoubleOrNull()
        }

        /**
         * Polled script that reports the page state. A non-Cardmarket host or loading document
         * reads as loading; a 1015 page as ratelimited; challenge markers with no offer rows or
         * seller links as challenge. A page counts as a product page via offer table, three dt
         * labels, or a Singles URL with a Cardmarket title. Offer rows come from .article-row,
         * else from climbing at most 8 levels from each seller link to the first ancestor under
         * 600 characters showing a euro price. Prices, locations, languages, seller type and
         * quantity (default 1) come from row text and labels; comments are capped at 120
         * characters.
         */
        private val EXTRACT_SCRIPT = """
(function(){
  try {
    var t = document.title || '';
    if (!/(^|\.)cardmarket\.com$/.test(location.hostname)) return JSON.stringify({state:'loading'});
    if (document.readyState === 'loading') return JSON.stringify({state:'loading'});
    var h1 = document.querySelector('h1');
    // Cloudflare-controle eerst: "Just a moment" / "Even geduld… Beveiliging wordt geverifieerd" / Turnstile.
    var body0 = document.body ? document.body.innerText.slice(0, 400) : '';
    // Cloudflare-fout 1015: tijdelijk geblokkeerd wegens te veel verzoeken. Geen controle, dus niet wachten.
    if (/error 1015|rate limited|banned you temporarily/i.test(t + ' ' + body0)) return JSON.stringify({state:'ratelimited'});
    var cfPage = /just a moment|ogenblik|even geduld|attention required|checking your browser|verif|beveiliging|mens bent|human|security service|schadelijke bots|malicious bots/i.test(t + ' ' + body0) ||
      !!document.querySelector('#challenge-form, #challenge-running, .cf-turnstile, [name="cf-turnstile-response"], #cf-wrapper, #challenge-error-text') ||
      (h1 && h1.innerText.trim() === location.hostname);
    if (cfPage && !document.querySelector('.article-row') && document.querySelectorAll('a[href*="/Users/"]').length === 0) return JSON.stringify({state:'challenge'});
    // Een kaartpagina herken je aan de inhoud: prijsinformatie (dt/dd) of de aanbiedingentabel.
    // De nieuwe Cardmarket-opmaak ("Search 2.0") heeft die klassen niet: dan telt de URL + paginatitel.
    var onProductUrl = /\/Products\/Singles\//.test(location.pathname) && /\| ?Cardmarket/i.test(t);
    var isProduct = !!document.querySelector('.article-table, .article-row') || document.querySelectorAll('dl dt').length >= 3 || onProductUrl;
    if (!h1 && onProductUrl) {
      // Geen <h1>: titel uit de paginatitel ("Rosa's Encouragement (123) - Perfect Order | Cardmarket").
      h1 = { innerText: t.split('|')[0].replace(/\s*\(\d+\)\s*-.*${'$'}/, '').trim() };
    }
    if (!h1 || !isProduct) {
      var body = document.body ? document.body.innerText.slice(0, 400) : '';
      var cf = (h1 && h1.innerText.trim() === location.hostname) ||
        /just a moment|ogenblik|attention required|checking your browser|verif|mens bent|human/i.test(t + ' ' + body) ||
        !!document.querySelector('#challenge-form, #challenge-running, .cf-turnstile, [name="cf-turnstile-response"]');
      return JSON.stringify({state: cf ? 'challenge' : 'loading'});
    }
    var out = {state:'ok', ready: document.readyState, url: location.href, title: h1.innerText.trim(), idProduct: null, info: {}, rows: []};
    var idEl = document.querySelector('input[name="idProduct"]');
    if (idEl && idEl.value) out.idProduct = idEl.value;
    // Kaartplaatje: og:image/twitter:image, de productafbeelding (product-images.s3.cardmarket.com, ook
    // in de nieuwe opmaak met gehashte klassen), of JSON-LD. Vlaggen, iconen en logo's overslaan.
    var imgs = [];
    Array.prototype.slice.call(document.querySelectorAll('meta[property="og:image"], meta[name="og:image"], meta[name="twitter:image"], meta[itemprop="image"]')).forEach(function(e){ if (e.content) imgs.push(e.content); });
    var lnk = document.querySelector('link[rel="image_src"]'); if (lnk && lnk.href) imgs.push(lnk.href);
    var pic = document.querySelector('#image img, .product-image img, img.is-front');
    if (pic) imgs.push(pic.currentSrc || pic.src || pic.getAttribute('data-src') || '');
    Array.prototype.slice.call(document.images || []).forEach(function(i){
      var s = i.currentSrc || i.src || i.getAttribute('data-src') || i.getAttribute('data-echo') || '';
      if (/product-images\.s3\.cardmarket\.com|\/img\/items\//.test(s)) imgs.push(s);
    });
    Array.prototype.slice.call(document.querySelectorAll('script[type="application/ld+json"]')).forEach(function(s){
      try {
        var j = JSON.parse(s.textContent || '{}');
        var im = j.image || ((j['@graph'] || []).map(function(g){ return g && g.image; }).filter(Boolean)[0]);
        if (im) imgs.push(Array.isArray(im) ? im[0] : (im.url || im));
      } catch (e2) {}
    });
    imgs = imgs.filter(function(s){ return typeof s === 'string' && /cardmarket\.com/.test(s) && !/flag|icon|logo|avatar|placeholder|sprite|\.svg/i.test(s); });
    out.image = imgs.filter(function(s){ return /product-images/.test(s); })[0] || imgs[0] || null;
    if (!out.idProduct) {
      var m = document.documentElement.innerHTML.match(/idProduct["'=:\s]+(\d{3,})/);
      if (m) out.idProduct = m[1];
    }
    document.querySelectorAll('dt').forEach(function(dt){
      var dd = dt.nextElementSibling;
      if (dd && dd.tagName === 'DD') out.info[dt.innerText.trim()] = dd.innerText.trim();
    });
    var langs = ['English','French','German','Spanish','Italian','S-Chinese','Japanese','Portuguese','Russian','Korean','T-Chinese','Dutch'];
    var rowEls = Array.prototype.slice.call(document.querySelectorAll('.article-row'));
    if (!rowEls.length) {
      // Opmaak-onafhankelijk: elke aanbieding heeft een link naar de verkoper (/Users/...) en een prijs.
      // Loop vanaf die link omhoog tot het kleinste blok dat ook een prijs bevat; dat is de rij.
      var seen = [];
      Array.prototype.slice.call(document.querySelectorAll('a[href*="/Users/"]')).forEach(function(a){
        var el = a, depth = 0;
        while (el && el !== document.body && depth < 8) {
          var tx = el.innerText || '';
          if (/\d+[.,]\d{2}\s*€|€\s*\d+[.,]\d{2}/.test(tx) && tx.length < 600) break;
          el = el.parentElement; depth++;
        }
        if (el && el !== document.body && seen.indexOf(el) < 0) seen.push(el);
      });
      rowEls = seen;
      out.layout = 'generic';
    }
    rowEls.forEach(function(r){
      var text = r.innerText || '';
      var priceM = text.match(/(\d{1,3}(?:\.\d{3})*,\d{2})\s*€/) || text.match(/€\s*(\d+(?:[.,]\d{2}))/) || text.match(/(\d+[.,]\d{2})\s*€/);
      if (!priceM) return;
      var labels = [];
      r.querySelectorAll('[aria-label],[data-bs-original-title],[data-original-title],[title]').forEach(function(e){
        ['aria-label','data-bs-original-title','data-original-title','title'].forEach(function(a){
          var v = e.getAttribute(a); if (v) labels.push(v.trim());
        });
      });
      var loc = '';
      labels.forEach(function(l){ var m = l.match(/Item location:\s*(.+)/i); if (m && !loc) loc = m[1].trim(); });
      var lang = '';
      labels.forEach(function(l){ if (!lang && langs.indexOf(l) >= 0) lang = l; });
      // Verkoperstype uit het icoontje naast de naam ("Professional", "Powerseller"); particulier = leeg.
      var stype = '';
      labels.forEach(function(l){ if (!stype && /^(Professional|Powerseller)${'$'}/i.test(l)) stype = l; });
      var condEl = r.querySelector('.article-condition');
      var cond = condEl ? condEl.innerText.trim() : ((text.match(/\b(MT|NM|EX|GD|LP|PL|PO)\b/) || [])[1] || '');
      var sellerEl = r.querySelector('.seller-name a') || r.querySelector('a[href*="/Users/"]');
      var qtyEl = r.querySelector('.item-count') || r.querySelector('.amount-container span');
      var qty = qtyEl ? parseInt(qtyEl.innerText, 10) : 1;
      var commentEl = r.querySelector('.product-comments') || r.querySelector('.text-truncate');
      out.rows.push({
        seller: sellerEl ? sellerEl.innerText.trim() : '?',
        price: priceM[1],
        condition: cond,
        language: lang,
        location: loc,
        qty: isNaN(qty) ? 1 : qty,
        sellerType: stype,
        comment: commentEl ? commentEl.innerText.trim().slice(0, 120) : ''
      });
    });
    return JSON.stringify(out);
  } catch (e) {
    return JSON.stringify({state:'loading', error: String(e)});
  }
})();
""".trimIndent()
    }

    /**
     * title is the first line of a Singles link's text and url its href; findBySetCode replaces
     * url with the productUrlOrNull form.
     */
    data class SetCard(val title: String, val url: String)
}
