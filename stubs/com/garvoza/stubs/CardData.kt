// Stand-in data: the card sets, offers and eBay sales that the stand-ins in stubs/ serve, read from
// stubs/cards.json. Test code only; the app never sees this file.
package com.garvoza.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Offer(
    val seller: String, val country: String, val language: String, val condition: String,
    val price: Double, val qty: Int, val firstEd: Boolean, val reverse: Boolean,
    val type: String?, val comment: String?,
)

class Sold(val site: String, val price: Double, val ship: Double?, val date: String, val title: String)

class StubCard(
    val set: StubSet, val localId: String, val name: String, val hp: Int?, val dexId: List<Int>,
    val rarity: String?, val attacks: List<String>, val idProduct: Long?,
    val trend: Double?, val avg30: Double?, val trendHolo: Double?,
    val offers: List<Offer>, val sold: List<Sold>,
) {
    val id get() = "${set.id}-$localId"
    /** "Charizard ex (MEW 199)", the title the market pages give a product. */
    val title get() = "$name (${set.abbreviation} $localId)"

    /** Lowest and average offer price of the plain or the reverse-holo print, from the offers. */
    fun low(reverse: Boolean) = offers.filter { it.reverse == reverse }.minOfOrNull { it.price }
    fun avg(reverse: Boolean) = offers.filter { it.reverse == reverse }.map { it.price }.takeIf { it.isNotEmpty() }?.average()
}

class StubSet(
    val id: String, val lang: String, val serie: String, val name: String, val abbreviation: String,
    val official: Int, val idExpansion: Int?,
) {
    val cards = mutableListOf<StubCard>()
}

class CardData(val sets: List<StubSet>, val rates: Map<String, Double>, val ebaySignIn: Set<String>) {
    val cards get() = sets.flatMap { it.cards }

    companion object {
        fun load(file: File = File("stubs/cards.json")): CardData {
            val o = JSONObject(file.readText())
            val sets = o.getJSONArray("sets").objects().map { s ->
                StubSet(s.getString("id"), s.optString("lang", "en"), s.getString("serie"), s.getString("name"),
                    s.getString("abbreviation"), s.getInt("official"), s.optInt("idExpansion").takeIf { it > 0 },
                ).also { set -> s.getJSONArray("cards").objects().mapTo(set.cards) { card(set, it) } }
            }
            val rates = o.getJSONObject("rates").let { r -> r.keys().asSequence().associateWith { r.getDouble(it) } }
            return CardData(sets, rates, o.optJSONArray("ebaySignIn")?.strings()?.toSet() ?: emptySet())
        }

        private fun card(set: StubSet, c: JSONObject) = StubCard(
            set, c.getString("localId"), c.getString("name"), c.optInt("hp").takeIf { it > 0 },
            c.optJSONArray("dexId")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList(),
            c.optString("rarity").ifBlank { null }, c.optJSONArray("attacks")?.strings() ?: emptyList(),
            c.optLong("idProduct").takeIf { it > 0 }, c.num("trend"), c.num("avg30"), c.num("trendHolo"),
            c.optJSONArray("offers")?.objects()?.map { f ->
                Offer(f.getString("seller"), f.getString("country"), f.getString("language"), f.getString("condition"),
                    f.getDouble("price"), f.optInt("qty", 1), f.optBoolean("firstEd"), f.optBoolean("reverse"),
                    f.optString("type").ifBlank { null }, f.optString("comment").ifBlank { null })
            } ?: emptyList(),
            c.optJSONArray("sold")?.objects()?.map { s ->
                Sold(s.getString("site"), s.getDouble("price"), s.num("ship"), s.getString("date"), s.getString("title"))
            } ?: emptyList(),
        )

        private fun JSONObject.num(key: String) = if (has(key)) getDouble(key) else null
        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        private fun JSONArray.strings() = (0 until length()).map { getString(it) }
    }
}
