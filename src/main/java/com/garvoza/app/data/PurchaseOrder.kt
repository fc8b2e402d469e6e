package com.garvoza.app.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Een inkooporder: kaarten die je van één verkoper koopt voor [percent] % van hun waarde. */
data class PurchaseOrder(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val percent: Double,                    // inkoop-% van de waarde
    val lines: List<PurchaseLine> = emptyList(),
    val done: Boolean = false,
    val closedAt: Long? = null,
) {
    val cards: Int get() = lines.sumOf { it.quantity }
    val totalValue: Double get() = cents(lines.sumOf { it.totalValue })
    /** Sum of what each line is bought for: its own price, else [percent] % of its value. */
    val totalBought: Double get() = cents(lines.sumOf { (it.purchasePrice(percent) ?: 0.0) * it.quantity })
    /** The offer for the whole order: [percent] % of its total value. */
    val offer: Double get() = cents(totalValue * percent / 100.0)

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("percent", percent)
        .put("lines", JSONArray().apply { lines.forEach { put(it.toJson()) } })
        .put("done", done)
        .put("closedAt", closedAt ?: JSONObject.NULL)

    companion object {
        fun fromJson(o: JSONObject): PurchaseOrder? {
            val id = o.optStringOrNull("id") ?: return null
            val arr = o.optJSONArray("lines") ?: JSONArray()
            return PurchaseOrder(
                id = id,
                name = o.optString("name", ""),
                percent = o.optDouble("percent", 75.0),
                lines = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(PurchaseLine::fromJson) },
                done = o.optBoolean("done", false),
                closedAt = o.optLongOrNull("closedAt"),
            )
        }
    }
}
