/*
 * Writes basket lines as a JSON array of objects holding itemId, quantity and price, and reads
 * that text back into lines.
 */
package com.garvoza.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Kaart-regel in een basket. */
data class BasketLine(
    val itemId: String,
    val quantity: Int = 1,
    val price: Double? = null,
) {
    companion object {
        fun listToJson(lines: List<BasketLine>): String = JSONArray().apply {
            lines.forEach { l -> put(JSONObject().put("itemId", l.itemId).put("quantity", l.quantity)
                .put("price", l.price ?: JSONObject.NULL)) }
        }.toString()

        /**
         * Null, blank or unparseable text gives an empty list, and entries that are not objects or
         * lack an itemId are skipped.
         */
        fun listFromJson(text: String?): List<BasketLine> = runCatching {
            val arr = JSONArray(text?.takeIf { it.isNotBlank() } ?: "[]")
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optStringOrNull("itemId") ?: return@mapNotNull null
                // A missing quantity becomes 1, and so does a zero or negative one, so -3 reads
                // back as 1.
                BasketLine(id, o.optInt("quantity", 1).coerceAtLeast(1), o.optDoubleOrNull("price"))
            }
        }.getOrElse { emptyList() }
    }
}
