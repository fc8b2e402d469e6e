/*
 * Models one purchase entry as a pack of identical cards whose prices are per card, and derives
 * its display code, total value and effective purchase price from those fields. The entry
 * round-trips through org.json: toJson writes every field, and fromJson reads them back with
 * defaults and range checks. On reading, the image link is passed through CardmarketImage.trusted
 * and both Cardmarket links through CardmarketLinks.trustedUrlOrNull.
 */
package com.garvoza.app.data

import com.garvoza.app.net.CardmarketLinks
import java.util.UUID
import org.json.JSONObject

/**
 * Ein Eintrag im Ankaufs-Wizard – immer ein [quantity]-faches Paket GLEICHER Karten.
 * Der Preis ist EXPLIZIT (von Hand tippbar); nur wo er leer bleibt, fällt die App auf
 * ihren Vorschlag (Prozentsatz vom Wert) zurück.
 */
data class PurchaseLine(
    val id: String = UUID.randomUUID().toString(),
    val cardId: String?,
    val name: String,
    val setName: String,
    val setCode: String?,
    val number: String,
    val imageUrl: String?,
    val photoPath: String?,                 // optionales Karten-Foto
    val cardmarketUrl: String?,
    val cardmarketRedirectUrl: String?,
    /** Cardmarket-Produkt-ID. */
    val idProduct: Long?,
    /** Condition-Code (z. B. "NM"). */
    val condition: String,
    /** Sprach-Name (z. B. "English"). */
    val language: String,
    /** Gegradete Karte? */
    val graded: Boolean = false,
    val grader: String? = null,             // Grader-Code bei graded
    val grade: String? = null,              // Note
    val firstEdition: Boolean = false,
    val reverseHolo: Boolean = false,
    /** Gleiche Karten im Päckchen (>=1). Preise gelten PRO Karte; Summe = Preis × Menge. */
    val quantity: Int = 1,
    /** Explizit gezahlt (optional). null = App-Vorschlag berechnen. */
    val ownPrice: Double? = null,
    val askingPrice: Double? = null,        // Verkaufspreis, optional
    val value: Double?,                     // Wert pro Karte; null = kein Preis verfügbar
    val valueSource: String? = null,
    val live: Boolean = false,
    val trendPrice: Double? = null,         // Cardmarket-Trendpreis
    val cmVerified: Boolean = false,
    val addedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Joins the set code and number with a space and drops a null set code. For example, "SV1" and
     * "25" give "SV1 25", and a null set code with "25" gives "25".
     */
    val codeLabel: String get() = listOfNotNull(setCode, number).joinToString(" ")
    /**
     * A missing per-card value counts as 0.0, so an unpriced line adds 0 to any sum instead of
     * null. For example, a value of 2.5 with quantity 3 gives 7.5 before it is passed to cents.
     */
    val totalValue: Double get() = cents((value ?: 0.0) * quantity)

    /** Der wirksame Kaufpreis: expliziter Preis vor App-Vorschlag (percent % vom Wert). */
    fun purchasePrice(percent: Double): Double? =
        ownPrice ?: value?.let { cents(it * percent / 100.0) }

    /**
     * Nullable fields are written as JSONObject.NULL, so every key is present in the output.
     * Quantity and addedAt are written as they are, and fromJson reads back these same keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("cardId", cardId ?: JSONObject.NULL)
        .put("name", name)
        .put("setName", setName)
        .put("setCode", setCode ?: JSONObject.NULL)
        .put("number", number)
        .put("imageUrl", imageUrl ?: JSONObject.NULL)
        .put("photoPath", photoPath ?: JSONObject.NULL)
        .put("cardmarketUrl", cardmarketUrl ?: JSONObject.NULL)
        .put("cardmarketRedirectUrl", cardmarketRedirectUrl ?: JSONObject.NULL)
        .put("idProduct", idProduct ?: JSONObject.NULL)
        .put("condition", condition)
        .put("language", language)
        .put("graded", graded)
        .put("grader", grader ?: JSONObject.NULL)
        .put("grade", grade ?: JSONObject.NULL)
        .put("firstEdition", firstEdition)
        .put("reverseHolo", reverseHolo)
        .put("ownPrice", ownPrice ?: JSONObject.NULL)
        .put("askingPrice", askingPrice ?: JSONObject.NULL)
        .put("quantity", quantity)
        .put("value", value ?: JSONObject.NULL)
        .put("valueSource", valueSource ?: JSONObject.NULL)
        .put("live", live)
        .put("trendPrice", trendPrice ?: JSONObject.NULL)
        .put("cmVerified", cmVerified)
        .put("addedAt", addedAt)

    companion object {
        // Returns null when optStringOrNull yields no name, so a caller can skip that entry. Every
        // other field falls back to a default instead of failing.
        fun fromJson(o: JSONObject): PurchaseLine? {
            val name = o.optStringOrNull("name") ?: return null
            // A missing id gets a fresh UUID, a missing condition becomes "NM", a missing language
            // becomes "English", and a missing addedAt becomes the current time. Quantity is
            // raised to at least 1, so a stored 0 or -2 becomes 1. An ownPrice is kept when it is
            // at least 0.0, so a stored 0.0 stays an explicit price and purchasePrice returns it
            // instead of the percentage suggestion. An askingPrice is kept only when it is above
            // 0.0. A link that trustedUrlOrNull rejects becomes null.
            return PurchaseLine(
                id = o.optString("id", UUID.randomUUID().toString()),
                cardId = o.optStringOrNull("cardId"),
                name = name,
                setName = o.optString("setName", ""),
                setCode = o.optStringOrNull("setCode"),
                number = o.optString("number", ""),
                imageUrl = o.optStringOrNull("imageUrl")?.let(CardmarketImage::trusted),
                photoPath = o.optStringOrNull("photoPath"),
                cardmarketUrl = o.optStringOrNull("cardmarketUrl")
                    ?.let(CardmarketLinks::trustedUrlOrNull),
                cardmarketRedirectUrl = o.optStringOrNull("cardmarketRedirectUrl")
                    ?.let(CardmarketLinks::trustedUrlOrNull),
                idProduct = o.optLongOrNull("idProduct"),
                condition = o.optString("condition", "NM"),
                language = o.optString("language", "English"),
                graded = o.optBoolean("graded", false),
                grader = o.optStringOrNull("grader"),
                grade = o.optStringOrNull("grade"),
                firstEdition = o.optBoolean("firstEdition", false),
                reverseHolo = o.optBoolean("reverseHolo", false),
                quantity = o.optInt("quantity", 1).coerceAtLeast(1),
                ownPrice = o.optDoubleOrNull("ownPrice")?.takeIf { it >= 0.0 },
                askingPrice = o.optDoubleOrNull("askingPrice")?.takeIf { it > 0.0 },
                value = o.optDoubleOrNull("value"),
                valueSource = o.optStringOrNull("valueSource"),
                live = o.optBoolean("live", false),
                trendPrice = o.optDoubleOrNull("trendPrice"),
                cmVerified = o.optBoolean("cmVerified", false),
                addedAt = o.optLong("addedAt", System.currentTimeMillis()),
            )
        }
    }
}
