/*
 * Queries the TCGdex REST API for Pokémon cards in English and Japanese and turns the results into
 * CardCandidate objects. Japanese species names found in text are matched against dexNamesJa
 * through a normalized kana key, and mapped to English by using the same index in dexNamesEn. Set
 * codes and names are resolved to set ids through cached /sets listings and abbreviation lookups.
 * Card list queries then yield Briefs, and detail() expands each Brief with one more request per
 * card. The suspend entry points run the blocking Http calls on Dispatchers.IO, and most of them
 * turn request failures into empty results.
 */
package com.garvoza.app.net

import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.optDoubleOrNull
import com.garvoza.app.data.optStringOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

object TcgdexClient {

    /**
     * Read as a dex-ordered list: englishNameForDex(dex) reads index dex - 1. japaneseNameFor
     * treats dexNamesJa as parallel to it, so both lists must use the same order.
     */
    @Volatile var dexNamesEn: List<String> = emptyList()
    @Volatile var dexNamesJa: List<String> = emptyList()
    /**
     * Holds the dexNamesJa list object together with its kanaKey values, so the keys are built
     * once per list rather than once per search.
     */
    private var keyCache: Pair<List<String>, List<String>>? = null
    const val EN = "en"
    const val JA = "ja"
    internal fun base(lang: String) = System.getProperty("garvoza.tcgdex", "https://api.tcgdex.net") + "/v2/$lang"

    private val regionalPrefixes = listOf(
        "アローラ" to "Alolan", "ガラル" to "Galarian", "ヒスイ" to "Hisuian", "パルデア" to "Paldean"
    )
    private val latinSuffix = Regex("([A-Za-z]+)$")

    /**
     * Builds a name as [region] [Mega] species [form letter] [suffix]. For example, "メガ…Xex" with
     * a valid dexId gives "Mega <species> X ex". Returns null when dexId is null or falls outside
     * dexNamesEn.
     */
    internal fun englishName(localName: String, dexId: Int?, partners: List<Int> = emptyList()): String? {
        if (dexId == null) return null
        val species = dexNamesEn.getOrNull(dexId - 1) ?: return null
        // Tag-team names need both a '&' and at least two partner ids. Partner ids that are not in
        // the list are dropped silently.
        val base = if (localName.contains('&') && partners.size > 1)
            partners.mapNotNull { dexNamesEn.getOrNull(it - 1) }.joinToString(" & ")
        else species
        val parts = mutableListOf<String>()
        // Only the first regional prefix that matches is used, and it may appear anywhere in the
        // name, because the test is contains.
        regionalPrefixes.firstOrNull { localName.contains(it.first) }?.let { parts.add(it.second) }
        if (localName.startsWith("メガ")) parts.add("Mega")
        parts.add(base)
        // The suffix is the trailing run of ASCII letters, such as "V", "VMAX" or "ex"; a name
        // with no trailing letters gets no suffix.
        latinSuffix.find(localName)?.let { m ->
            val suf = m.groupValues[1]
            // "Xex" / "Yex" become the form letter followed by "ex"
            val split = if (suf.length > 1 && suf[0] in "XY" && suf.substring(1).lowercase() == "ex")
                suf[0].toString() else null
            split?.let { parts.add(it) }
            parts.add(if (split != null) "ex" else suf)
        }
        return parts.joinToString(" ")
    }

    /**
     * speciesIndicesIn already returns zero-based list indices, so there is no - 1 here, unlike in
     * englishNameForDex.
     */
    internal fun englishSpeciesIn(text: String): List<String> =
        speciesIndicesIn(text).mapNotNull { dexNamesEn.getOrNull(it) }

    internal fun englishNameForDex(dex: Int): String? = dexNamesEn.getOrNull(dex - 1)

    internal fun japaneseSpeciesIn(text: String): List<String> =
        speciesIndicesIn(text).mapNotNull { dexNamesJa.getOrNull(it) }

    internal fun japaneseNameFor(english: String): String? {
        // Matches the trimmed input exactly, ignoring case, and the first match wins. Returns null
        // when the name is unknown or dexNamesJa is shorter.
        val i = dexNamesEn.indexOfFirst { it.equals(english.trim(), ignoreCase = true) }
        return if (i >= 0) dexNamesJa.getOrNull(i) else null
    }

    /**
     * Maps small katakana to their full-size forms, so that spellings which differ only in kana
     * size give the same key.
     */
    private val SMALL_KANA = mapOf(
        'ァ' to 'ア', 'ィ' to 'イ', 'ゥ' to 'ウ', 'ェ' to 'エ', 'ォ' to 'オ',
        'ャ' to 'ヤ', 'ュ' to 'ユ', 'ョ' to 'ヨ', 'ッ' to 'ツ', 'ヮ' to 'ワ'
    )

    // Matching key: drops spaces and voicing marks, unifies dash-like characters and small kana
    internal fun kanaKey(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKD).mapNotNull { c ->
            when (c) {
                ' ', '\u3000', '\u3099', '\u309A' -> null
                '-', '\u2015', '−', '一' -> 'ー'
                else -> SMALL_KANA[c] ?: c
            }
        }.joinToString("")

    /**
     * The cache check compares object identity, so the keys are rebuilt only when dexNamesJa
     * refers to a different list than the one cached.
     */
    private fun jaKeys(): List<String> {
        val c = keyCache
        if (c == null || c.first !== dexNamesJa) {
            val k = dexNamesJa.map { kanaKey(it) }
            keyCache = dexNamesJa to k
            return k
        }
        return c.second
    }

    /**
     * This range includes the long-vowel mark ー, and kanaKey turns dashes into ー, so a dash next
     * to a name counts as katakana.
     */
    private fun isKatakana(c: Char) = c in '\u30A0'..'\u30FF'

    /**
     * The prefixes are stored as kana keys, so they compare directly against normalized text; for
     * example, パルデア is stored without its voicing marks.
     */
    private val allowedPrefixes = listOf(
        "メガ", "アローラ", "ガラル", "ヒスイ", "パルデア", "ヒカル", "ワルイ", "ヤミノ", "ヒカリノ"
    ).map { kanaKey(it) }

    // Finds up to three species names in the text, preferring matches not glued to other katakana
    private fun speciesIndicesIn(text: String): List<Int> {
        // index is the position in dexNamesJa, and pos is the offset in the normalized text.
        data class Hit(val index: Int, val key: String, val pos: Int)

        // Text that is blank, or a dex list that has not been loaded, gives no matches.
        if (text.isBlank() || dexNamesJa.isEmpty()) return emptyList()
        val t = kanaKey(text)
        val keys = jaKeys()
        val hits = mutableListOf<Hit>()
        val loose = mutableListOf<Hit>()
        keys.forEachIndexed { i, k ->
            if (k.length < 3) return@forEachIndexed
            var from = 0
            /**
             * Scans every occurrence of this key until a strict hit is found.
             */
            while (true) {
                val at = t.indexOf(k, from)
                if (at < 0) break
                val after = t.getOrNull(at + k.length)
                // A clean left edge means the match is at the start of the text, is preceded by a
                // non-katakana character, or directly follows an allowed prefix such as メガ.
                val okBefore = at == 0 || !isKatakana(t[at - 1]) ||
                    allowedPrefixes.any { t.substring(0, at).endsWith(it) }
                val okAfter = after == null || !isKatakana(after)
                // A strict hit has clean edges on both sides; it is recorded, and the rest of this
                // key's occurrences are ignored.
                if (okBefore && okAfter) { hits += Hit(i, k, at); break }
                // A loose hit is glued to exactly one following katakana character and starts a
                // line or follows an allowed prefix. At most one loose hit is kept per species.
                val lineStart = at == 0 || t[at - 1] == '\n' ||
                    allowedPrefixes.any { t.substring(0, at).endsWith(it) }
                val afterNext = t.getOrNull(at + k.length + 1)
                val nextWordLike = afterNext != null && isKatakana(afterNext)
                if (lineStart && !nextWordLike && after != null && isKatakana(after) &&
                    loose.none { it.index == i }) loose += Hit(i, k, at)
                from = at + 1
            }
        }
        // Loose hits are used only when the text has no strict hit at all.
        if (hits.isEmpty()) hits.addAll(loose)
        val kept = mutableListOf<Hit>()
        // Hits are sorted by position, with the longer key first at the same position. A hit is
        // dropped if its key lies inside an already kept key, or if it contains a kept key that
        // starts at the same position.
        for (h in hits.sortedWith(compareBy({ it.pos }, { -it.key.length }))) {
            if (kept.none { o -> o.key.contains(h.key) || (h.key.contains(o.key) && o.pos == h.pos) }) kept += h
        }
        // At most three species are returned, in the order they appear in the text.
        return kept.map { it.index }.take(3)
    }

    /** English counterpart of a Japanese card, by English species names (SearchCounterpart.kt). */
    suspend fun searchCounterpart(names: List<String>, primary: List<String>, eraPrefixes: List<String>): List<CardCandidate> =
        withContext(Dispatchers.IO) { com.garvoza.app.net.searchCounterpart(names, eraPrefixes, primary) }

    /**
     * Tries the primary names first, then the other names. The first species whose name.ja "like"
     * query returns cards with images and a matching era wins. Up to 20 of those cards are
     * expanded, and at most 12 are returned. A failed query moves on to the next species.
     */
    suspend fun searchCounterpartJa(
        names: List<String>,
        primary: List<String>,
        eraPrefixes: List<String>
    ): List<CardCandidate> = withContext(Dispatchers.IO) {
        val species = (primary + names).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val eras = eraPrefixes.map { it.uppercase() }.filter { it.isNotEmpty() }.toSet()
        for (sp in species) {
            val q = enc(sp.lowercase())
            val found = runCatching { briefs("${base(JA)}/cards?name.ja=like:$q&category=Pokemon") }.getOrNull() ?: continue
            // Era prefixes are compared against the start of the uppercased card id; an empty era
            // list accepts every card.
            val items = found.filter { b -> b.image != null && (eras.isEmpty() || eras.any { b.id.uppercase().startsWith(it) }) }.take(20)
            // The set code passed to detail is the card id's text before the first '-',
            // uppercased.
            if (items.isNotEmpty()) return@withContext items.mapNotNull { b -> runCatching { detail(b, b.id.substringBefore('-').uppercase(), JA) }.getOrNull() }.take(12)
        }
        emptyList()
    }

    /**
     * Drops trailing letters one at a time and keeps each shorter code that still has the shape
     * letters, 1–2 digits and an optional letter. For example, "SV10AB" gives ["SV10A", "SV10"].
     * The input is expected to be uppercase already.
     */
    internal fun codeFallbacks(key: String): List<String> {
        val out = mutableListOf<String>()
        var k = key
        while (k.length > 2 && k.last().isLetter() && Regex("^[A-Z]+\\d{1,2}[A-Z]{0,2}$").matches(k)) {
            k = k.dropLast(1)
            if (Regex("^[A-Z]+\\d{1,2}[A-Z]?$").matches(k)) out += k
        }
        return out
    }

    /**
     * Neither cache ever expires. setIdCache uses keys of the form "lang:KEY" and also stores
     * empty results.
     */
    private val setsCache = ConcurrentHashMap<String, List<SetInfo>>()
    private val setIdCache = ConcurrentHashMap<String, List<Pair<String, String?>>>()

    data class SetInfo(val id: String, val name: String, val official: Int = 0)

    /**
     * If the response is not a JSON array, getArray returns an empty array, and that empty list is
     * then cached for the language. Two concurrent callers may both fetch the list, and the last
     * one to write wins.
     */
    internal fun loadSets(lang: String): List<SetInfo> {
        setsCache[lang]?.let { return it }
        val arr = getArray("${base(lang)}/sets")
        val all = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optStringOrNull("id") ?: return@mapNotNull null
            // Sets whose ids start with "A" plus a digit, or with "P-A", are left out of every set
            // list.
            if (id.take(2).matches(Regex("^A\\d")) || id.startsWith("P-A")) return@mapNotNull null
            SetInfo(id, o.optString("name", id), o.optJSONObject("cardCount")?.optInt("official", 0) ?: 0)
        }
        setsCache[lang] = all
        return all
    }

    /**
     * A total of zero or less always gives an empty list.
     */
    suspend fun setsWithTotal(total: Int, lang: String): List<SetInfo> = withContext(Dispatchers.IO) {
        runCatching {
            loadSets(lang).filter { total > 0 && it.official == total }
        }.getOrDefault(emptyList())
    }

    /**
     * Sorted by id string in descending order, not by release date.
     */
    suspend fun allSets(lang: String = EN): List<SetInfo> = withContext(Dispatchers.IO) {
        runCatching { loadSets(lang).sortedByDescending { it.id } }.getOrDefault(emptyList())
    }

    /**
     * Costs one request per set, and returns null when the request fails or the set has no
     * official abbreviation.
     */
    private fun abbreviationOf(setId: String, lang: String): String? = runCatching {
        JSONObject(Http.get("${base(lang)}/sets/${enc(setId)}")).optJSONObject("abbreviation")?.optStringOrNull("official")
    }.getOrNull()

    internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * A body that is not an array, such as an error object, gives an empty array instead of a
     * parse exception.
     */
    private fun getArray(url: String): JSONArray {
        val body = Http.get(url)
        return if (body.trimStart().startsWith("[")) JSONArray(body) else JSONArray()
    }

    /**
     * Removes leading zeros after the leading letters, so "tg05" becomes "TG5" and "000" becomes
     * "0". Characters after the letters other than zeros are kept, so "SV-007" stays "SV-007".
     */
    fun normalizeNumber(s: String): String {
        val t = s.trim().uppercase()
        val prefix = t.takeWhile { it.isLetter() }
        val num = t.drop(prefix.length).trimStart('0').ifEmpty { "0" }
        return prefix + num
    }

    /**
     * Returns pairs of (set id, display code). The code can be null when no abbreviation is known.
     */
    internal fun setIdsFor(input: String, lang: String): List<Pair<String, String?>> {
        val key = input.trim().uppercase()
        setIdCache["$lang:$key"]?.let { return it }
        val found = mutableListOf<Pair<String, String?>>()
        // Outside English, only exact id or name matches count, then the codeFallbacks until one
        // matches. The id doubles as the code, and sub-sets are not added.
        if (lang != EN) {
            val all = runCatching { loadSets(lang) }.getOrDefault(emptyList())
            val q = input.trim()
            all.filter { it.id.equals(q, true) || it.name == q }.forEach { found += it.id to it.id }
            for (alt in codeFallbacks(key)) {
                if (found.isNotEmpty()) break
                all.filter { it.id.equals(alt, true) }.forEach { found += it.id to it.id }
            }
            setIdCache["$lang:$key"] = found
            return found
        }
        // Treats short input without spaces as an official abbreviation. It checks at most six
        // candidates, with one extra request each, and keeps only exact matches that ignore case.
        if (key.length <= 6 && !key.contains(' ')) runCatching {
            val arr = getArray("${base(lang)}/sets?abbreviation.official=${enc(key)}")
            for (i in 0 until minOf(arr.length(), 6)) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optStringOrNull("id") ?: continue
                val ab = abbreviationOf(id, lang)
                if (ab != null && ab.equals(key, true)) found += id to ab
            }
        }
        if (found.isEmpty()) {
            val all = runCatching { loadSets(lang) }.getOrDefault(emptyList())
            val q = input.trim().lowercase()
            val hits = all.filter {
                it.name.lowercase() == q || it.id.lowercase() == q
            }.ifEmpty { all.filter { it.name.lowercase().startsWith(q) }.take(1) }
            hits.forEach { found += it.id to abbreviationOf(it.id, lang) }
        }
        // As a last resort, input that contains a digit is used, lowercased, as a set id with no
        // code.
        if (found.isEmpty() && input.any { d -> d.isDigit() }) found += input.trim().lowercase() to null

        // Sub-sets such as galleries, vaults and collections of a matched set are searched too
        runCatching {
            // Sub-sets are sets whose names start with a matched set's name plus a space and
            // contain gallery, vault or collection.
            val all = loadSets(lang)
            val parents = found.mapNotNull { f -> all.firstOrNull { it.id == f.first }?.name }
            for (par in parents) {
                val subs = all.filter {
                    it.name.startsWith("$par ", true) &&
                        listOf("gallery", "vault", "collection").any { kw -> it.name.contains(kw, true) }
                }
                // Each added sub-set takes the code of the first entry found.
                subs.forEach { s -> if (found.none { it.first == s.id }) found += s.id to found.first().second }
            }
        }
        setIdCache["$lang:$key"] = found
        return found
    }

    internal data class Brief(val id: String, val localId: String, val name: String, val image: String?)

    /**
     * Skips entries that have no id, and entries whose image path contains "/tcgp/".
     */
    internal fun briefs(url: String): List<Brief> {
        val arr = getArray(url)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optStringOrNull("id") ?: return@mapNotNull null
            val image = o.optStringOrNull("image")
            if (image != null && image.contains("/tcgp/")) return@mapNotNull null
            Brief(id, o.optString("localId", ""), o.optString("name", ""), image)
        }
    }

    /** Card search by set, number, names and HP, loosening step by step (SearchCards.kt). */
    suspend fun search(names: List<String>, number: String?, setCode: String?, hp: Int? = null, lang: String = EN): List<CardCandidate> =
        withContext(Dispatchers.IO) { searchCards(lang, number, names, setCode, hp) }

    /**
     * Throws IllegalArgumentException when both the names and the number are blank. All filters
     * are exact-match and are combined with '&'.
     */
    suspend fun searchByFilters(names: List<String>, number: String, setCode: String, hp: Int? = null, lang: String = EN): List<CardCandidate> =
        withContext(Dispatchers.IO) {
            require(names.isNotEmpty() || number.isNotBlank()) { "Enter a Pokemon name or card number." }
            val sets = if (setCode.isBlank()) emptyList() else setIdsFor(setCode, lang)
            val inputNum = number.trim()
            fun query(setId: String?, species: String?): List<Brief> {
                val filters = listOfNotNull(
                    species?.let { "name=eq:${enc(it)}" },
                    setId?.let { "set.id=eq:${enc(it)}" },
                    hp?.let { "hp=eq:$it" },
                    inputNum.takeIf { it.isNotEmpty() }?.let { "localId=eq:${enc(it)}" }
                )
                if (filters.isEmpty()) return emptyList()
                return runCatching { briefs("${base(lang)}/cards?${filters.joinToString("&")}") }.getOrDefault(emptyList())
            }
            val species = names.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            val spellings: List<String?> = species.ifEmpty { listOf(null) }
            val found = mutableListOf<Pair<Brief, String>>()
            // The inner break stops only the spelling loop, so once a hit is found, each later set
            // is queried with just its first spelling. The code falls back to the raw setCode
            // input.
            for ((sid, code) in sets) {
                for (sp in spellings) {
                    query(sid, sp).forEach { found += it to (code ?: setCode) }
                    if (found.isNotEmpty()) break
                }
            }
            // With no set given, every set is searched, and each card's code comes from its id
            // prefix.
            if (found.isEmpty() && sets.isEmpty()) {
                for (sp in spellings) {
                    query(null, sp).forEach { found += it to it.id.substringBefore('-').uppercase() }
                    if (found.isNotEmpty()) break
                }
            }
            // Expands at most 25 cards with one request each; cards whose detail request fails are
            // dropped.
            found.take(25).mapNotNull { (b, code) ->
                runCatching { detail(b, code, lang) }.getOrNull()
            }
        }

    /**
     * For non-English cards, the name becomes the English name built from dexId when that
     * resolves, and the original name moves to localName. Image URLs get "/low.png" and
     * "/high.webp" appended.
     */
    internal fun detail(b: Brief, setCode: String?, lang: String): CardCandidate {
        val o = JSONObject(Http.get("${base(lang)}/cards/${enc(b.id)}"))
        val set = o.optJSONObject("set")
        // Prices come from the card's top-level Cardmarket pricing, or else from the first variant
        // that has Cardmarket pricing.
        val cmPricing = o.optJSONObject("pricing")?.optJSONObject("cardmarket") ?: firstVariantPricing(o)
        // A positive idProduct in the pricing wins; a missing or zero value falls back to the
        // first variant's positive thirdParty cardmarket id.
        val idProduct = if (cmPricing != null) cmPricing.optLong("idProduct", 0L).takeIf { it > 0 } ?: firstVariantCardmarketId(o) else firstVariantCardmarketId(o)
        val image = o.optStringOrNull("image") ?: b.image
        val total = set?.optJSONObject("cardCount")?.optInt("official", 0) ?: 0
        val localName = o.optString("name", b.name)
        val dexIds = o.optJSONArray("dexId")?.let { arr ->
            (0 until arr.length()).map { arr.optInt(it, 0) }.filter { it > 0 }
        } ?: emptyList()
        // English cards are never renamed, and all dexIds serve as tag-team partners.
        val english = if (lang == EN) null else englishName(localName, dexIds.firstOrNull(), dexIds)
        return CardCandidate(
            id = if (lang == EN) "tcgdex:${b.id}" else "tcgdex-$lang:${b.id}",
            name = english ?: localName,
            localName = if (english != null) localName else null,
            number = o.optString("localId", b.localId),
            setName = set?.optString("name", "") ?: "",
            setCode = setCode,
            setTotal = if (total > 0) total.toString() else null,
            rarity = o.optStringOrNull("rarity")?.takeIf { !it.equals("None", true) },
            imageSmall = image?.let { "$it/low.png" },
            imageLarge = image?.let { "$it/high.webp" },
            cardmarketRedirectUrl = idProduct?.let { "https://www.cardmarket.com/en/Pokemon/Products?idProduct=$it" },
            trendPrice = cmPricing?.optDoubleOrNull("trend"),
            lowPrice = cmPricing?.optDoubleOrNull("low"),
            idProduct = idProduct,
            hp = o.optInt("hp", 0).takeIf { it > 0 },
            attacks = o.optJSONArray("attacks")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optStringOrNull("name") }
            } ?: emptyList()
        )
    }

    /**
     * Returns the first variant's Cardmarket pricing object in array order, or null when there are
     * no variants or none has pricing.
     */
    private fun firstVariantPricing(o: JSONObject): JSONObject? {
        val arr = o.optJSONArray("variants_detailed") ?: return null
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.optJSONObject("pricing")?.optJSONObject("cardmarket")?.let { return it }
        }
        return null
    }

    /**
     * Returns the first positive Cardmarket id among the variants; entries with a missing or zero
     * id are skipped.
     */
    private fun firstVariantCardmarketId(o: JSONObject): Long? {
        val arr = o.optJSONArray("variants_detailed") ?: return null
        for (i in 0 until arr.length()) {
            val id = arr.optJSONObject(i)?.optJSONObject("thirdParty")?.optLong("cardmarket", 0L) ?: 0L
            if (id > 0) return id
        }
        return null
    }
}
