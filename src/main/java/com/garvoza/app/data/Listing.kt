/*
 * Holds one listing and converts it to and from an org.json JSONObject. toJson writes every field
 * under a fixed key. fromJson reads the same keys back with fallback values and rejects objects
 * without a price, so it returns a nullable Listing.
 */
package com.garvoza.app.data

import org.json.JSONObject

/**
 * One Cardmarket listing of a card: price, condition and seller.
 */
data class Listing(
    val sellerName: String,
    val condition: String,
    val language: String,
    val quantity: Int,
    val price: Double,
    val priceUsd: Double?,     // in USD, when known
    val sellerComment: String?,
    val cardName: String,
    val setName: String,
    val productUrl: String,
    val location: String? = null,
    val grade: String? = null,
    val sellerType: String? = null
) {
    /**
     * Nullable fields are written as JSONObject.NULL rather than null, because JSONObject.put with
     * a null value removes the key instead of storing it.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("location", location ?: JSONObject.NULL)
        .put("grade", grade ?: JSONObject.NULL)
        .put("sellerType", sellerType ?: JSONObject.NULL)
        .put("sellerName", sellerName)
        .put("condition", condition)
        .put("language", language)
        .put("quantity", quantity)
        .put("price", price)
        .put("priceUsd", priceUsd ?: JSONObject.NULL)
        .put("sellerComment", sellerComment ?: JSONObject.NULL)
        .put("cardName", cardName)
        .put("setName", setName)
        .put("productUrl", productUrl)

    companion object {
        /** Returns null when the object has no price. */
        fun fromJson(o: JSONObject): Listing? {
            // Price is the only required field; when it is missing, fromJson returns null before
            // reading any other key.
            val price = o.optDoubleOrNull("price") ?: return null
            // Absent keys fall back: sellerName to "?", quantity to 1, the other required strings
            // to empty text, and the optional fields to null.
            return Listing(
                sellerName = o.optString("sellerName", "?"),
                condition = o.optString("condition", ""),
                language = o.optString("language", ""),
                quantity = o.optInt("quantity", 1),
                price = price,
                priceUsd = o.optDoubleOrNull("priceUsd"),
                sellerComment = o.optStringOrNull("sellerComment"),
                cardName = o.optString("cardName", ""),
                setName = o.optString("setName", ""),
                productUrl = o.optString("productUrl", ""),
                location = o.optStringOrNull("location"),
                grade = o.optStringOrNull("grade"),
                sellerType = o.optStringOrNull("sellerType")
            )
        }
    }
}
