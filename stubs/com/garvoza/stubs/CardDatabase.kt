// Stand-in for the TCGdex card database API (/v2/{lang}/sets, /sets/{id}, /cards, /cards/{id}),
// answering from stubs/cards.json with TCGdex's filters (laxist "like:", strict "eq:", "*" wildcard)
// and pagination. Test code only; served by StandIns.
package com.garvoza.stubs

import org.json.JSONArray
import org.json.JSONObject

class CardDatabase(private val data: CardData) {

    fun answer(r: Req): Res? {
        val parts = r.path.removePrefix("/").split('/')
        if (parts.size < 3 || parts[0] != "v2") return null
        val lang = parts[1]
        val sets = data.sets.filter { it.lang == lang }
        val cards = sets.flatMap { it.cards }
        return when {
            parts[2] == "sets" && parts.size == 3 -> list(sets.map(::setJson), r.query) { it.apply { remove("abbreviation"); remove("serie"); remove("cards") } }
            parts[2] == "sets" -> sets.firstOrNull { it.id == parts[3] || it.name == parts[3] }?.let { Res.json(setJson(it)) }
            parts[2] == "cards" && parts.size == 3 -> list(cards.map(::cardJson), r.query, ::brief)
            parts[2] == "cards" -> cards.firstOrNull { it.id == parts[3] }?.let { Res.json(cardJson(it)) }
            else -> null
        }
    }

    private fun list(all: List<JSONObject>, q: Map<String, String>, shape: (JSONObject) -> JSONObject): Res {
        // Sort keys are accepted and ignored, so results keep the file's order. TCGdex sorts by
        // such keys.
        val hits = all.filter { o -> q.all { (k, v) -> k.startsWith("pagination:") || k.startsWith("sort:") || matches(field(o, k), v) } }
        val per = q["pagination:itemsPerPage"]?.toIntOrNull()
        val page = q["pagination:page"]?.toIntOrNull() ?: 1
        val shown = if (per == null) hits else hits.drop((page - 1) * per).take(per)
        return Res.json(JSONArray(shown.map(shape)))
    }

    private fun matches(value: String?, filter: String): Boolean {
        if (value == null) return false
        if (filter.startsWith("eq:")) return value.equals(filter.removePrefix("eq:"), ignoreCase = true)
        val p = filter.removePrefix("like:")
        if ('*' !in p) return value.contains(p, ignoreCase = true)
        return Regex(p.split('*').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE).matches(value)
    }

    /** The value at a dotted path; a plain value answers for a localized sub-field such as name.ja. */
    private fun field(o: JSONObject, path: String): String? {
        var cur: Any? = o
        for (part in path.split('.')) cur = when (cur) {
            is JSONObject -> cur.opt(part)
            null -> return null
            else -> return cur.toString()
        }
        return cur?.toString()
    }

    private fun image(c: StubCard) = "https://assets.tcgdex.net/${c.set.lang}/${c.set.serie}/${c.set.id}/${c.localId}"

    private fun brief(o: JSONObject) = JSONObject().put("id", o.get("id")).put("localId", o.get("localId"))
        .put("name", o.get("name")).put("image", o.get("image"))

    private fun setJson(s: StubSet) = JSONObject().put("id", s.id).put("name", s.name)
        .put("cardCount", JSONObject().put("total", s.cards.size).put("official", s.official))
        .put("abbreviation", JSONObject().put("official", s.abbreviation))
        .put("serie", JSONObject().put("id", s.serie))
        .put("cards", JSONArray(s.cards.map { brief(cardJson(it)) }))

    private fun cardJson(c: StubCard): JSONObject = JSONObject().put("id", c.id).put("localId", c.localId)
        .put("name", c.name).put("image", image(c)).put("category", "Pokemon").put("hp", c.hp).put("rarity", c.rarity)
        .put("dexId", JSONArray(c.dexId)).put("attacks", JSONArray(c.attacks.map { JSONObject().put("name", it) }))
        .put("set", JSONObject().put("id", c.set.id).put("name", c.set.name)
            .put("cardCount", JSONObject().put("total", c.set.cards.size).put("official", c.set.official)))
        .put("pricing", c.idProduct?.let { id ->
            JSONObject().put("cardmarket", JSONObject().put("unit", "EUR").put("idProduct", id)
                .put("avg", c.avg(false)).put("low", c.low(false)).put("trend", c.trend).put("avg30", c.avg30)
                .put("avg-holo", c.avg(true)).put("low-holo", c.low(true)).put("trend-holo", c.trendHolo))
        })
}
