/*
 * Holds one sold card line with its unit price and optional list and purchase prices, derives
 * discount, total and profit from those, and round-trips the record through org.json. toJson and
 * fromJson are a pair: unknown prices are written as JSON null, seller fields are written only
 * when a seller id exists, and on reading every field except price falls back to a default.
 */
package com.garvoza.app.data

import java.util.UUID
import org.json.JSONObject

/** A sold card. */
data class Sale(
    val id: String = UUID.randomUUID().toString(),
    val itemId: String,
    val name: String,
    val codeLabel: String,
    val quantity: Int,
    val price: Double,
    val at: Long = System.currentTimeMillis(),
    val updatedAt: Long = 0L,
    val labelCode: String = "",
    /** Null when the purchase price is unknown. */
    val purchasePrice: Double? = null,
    val listPrice: Double? = null,
    val soldBy: String? = null,
    val soldById: String? = null,
) {
    /**
     * The per-unit gap between list price and sold price, times quantity, floored at zero and
     * passed through cents; for example list 10, price 8, quantity 3 gives 6, while selling above
     * list gives 0.
     */
    val discount: Double? get() = listPrice?.let { cents(((it - price) * quantity).coerceAtLeast(0.0)) }
    val total get() = cents(price * quantity)

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("itemId", itemId).put("name", name).put("codeLabel", codeLabel)
        .put("quantity", quantity).put("price", price).put("at", at).put("updatedAt", updatedAt)
        .put("labelCode", labelCode)
        .put("purchasePrice", purchasePrice ?: JSONObject.NULL)
        .put("listPrice", listPrice ?: JSONObject.NULL)
        .apply {
            // Seller fields are written only with an id; a null soldBy becomes "", which fromJson
            // turns back into null through its blank check.
            if (soldById != null) {
                put("soldById", soldById); put("soldBy", soldBy ?: "")
            }
        }

    /**
     * Unlike discount, this is not floored, so selling below purchase price gives a negative
     * value; for example price 8, purchase 5, quantity 2 gives 6.
     */
    val profit get() = purchasePrice?.let { cents((price - it) * quantity) }

    companion object {
        fun fromJson(o: JSONObject): Sale? {
            // Without a price the whole record is rejected, while a missing quantity becomes 1, a
            // missing id a fresh random one and a missing time the current moment.
            val price = o.optDoubleOrNull("price") ?: return null  // price is mandatory
            return Sale(
                id = o.optString("id", UUID.randomUUID().toString()),
                itemId = o.optString("itemId", ""), name = o.optString("name", ""),
                codeLabel = o.optString("codeLabel", ""), quantity = o.optInt("quantity", 1),
                price = price, at = o.optLong("at", System.currentTimeMillis()),
                updatedAt = o.optLong("updatedAt", 0L),
                labelCode = o.optString("labelCode", ""),
                purchasePrice = o.optDoubleOrNull("purchasePrice"),
                listPrice = o.optDoubleOrNull("listPrice"),
                soldBy = if (o.isNull("soldBy")) null else o.optString("soldBy").takeUnless { it.isBlank() },
                soldById = if (o.isNull("soldById")) null else o.optString("soldById").takeUnless { it.isBlank() },
            )
        }
    }
}
