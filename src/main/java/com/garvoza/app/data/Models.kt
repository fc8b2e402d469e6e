/*
 * Holds the lookup tables for card conditions, languages, graders and seller countries, JSON
 * readers that treat missing values as absent, and money and percent helpers. Inventory and sale
 * lists are folded into ProfitSummary and SalesSummary totals. Condition text goes through
 * conditionCode first, and conditionAtLeast then ranks codes by their CARDMARKET_CONDITION_IDS
 * number, where a lower number means a better state.
 */
package com.garvoza.app.data

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

// "ALL" is the 'any state' value.
const val CONDITION_ANY = "ALL"

/** MT..PO ordered best to worst, followed by the 'any state' value. */
val CONDITIONS = listOf("MT", "NM", "EX", "GD", "LP", "PL", "PO", CONDITION_ANY)

val CONDITION_LABELS = mapOf(
    CONDITION_ANY to "Alle staten (geen filter)",
    "MT" to "Mint",
    "NM" to "Near Mint",
    "EX" to "Excellent",
    "GD" to "Good",
    "LP" to "Light Played",
    "PL" to "Played",
    "PO" to "Poor",
)

val LANGUAGES = listOf(
    "English", "Dutch", "Japanese", "German", "French", "Italian",
    "Spanish", "Portuguese", "Korean", "S-Chinese", "T-Chinese", "Russian",
)

val GRADERS = listOf("PSA", "BGS", "CGC", "TAG", "SGC", "ACE", "PCA")

val SELLER_COUNTRIES = listOf("NL", "BE", "DE", "FR", "IT", "ES", "AT", "any")

// `has` plus `isNull` instead of `optString`/`optDouble`/`optInt`: the fallback
// alone misses explicit `null` values. Blank counts as missing too.
fun JSONObject.optStringOrNull(key: String): String? {
    return if (this.has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
}

fun JSONObject.optDoubleOrNull(key: String): Double? {
    // optDouble yields NaN for a value that is not numeric, so NaN is mapped to null as well.
    return if (this.has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null
}

fun JSONObject.optIntOrNull(key: String): Int? {
    // optInt yields 0 for a value that is not numeric, so such a value comes back as 0 rather than
    // null.
    return if (this.has(key) && !isNull(key)) optInt(key) else null
}

fun JSONObject.optLongOrNull(key: String): Long? {
    return if (this.has(key) && !isNull(key)) optLong(key) else null
}

/**
 * Rounds to two decimals, e.g. 1.236 → 123.6 → 124 → 1.24.
 */
fun cents(v: Double): Double = Math.round(v * 100) / 100.0

fun percentOver(price: Double?, purchase: Double?): Double? {
    // Null when either price is missing, or when purchase is zero or negative, which also rules
    // out dividing by zero; e.g. price 15 with purchase 10 gives 50.0.
    if (price == null || purchase == null || purchase <= 0) return null
    return ((price - purchase) / purchase) * 100
}

fun percentLabel(p: Double): String {
    // Zero counts as positive and gets "+"; negatives use the Unicode minus sign, e.g. -12.6 →
    // "−13%".
    val sign = if (p >= 0) "+" else "\u2212"
    return "$sign${abs(p).roundToInt()}%"
}

// --- Inventory --------------------------------------------------------------

fun profitSummary(items: List<InventoryItem>, markupPercent: Double): ProfitSummary {
    // Items with zero or negative quantity drop out of every total, including the unvalued count.
    val inStock = items.filter { it.quantity > 0 }
    // Only items with both a purchase price and a sticker price count as valued.
    val valued = inStock.filter { (it.purchasePrice ?: 0.0) > 0 && it.stickerPrice(markupPercent) != null }
    // Example: 2 items bought at 5 with sticker 8, plus 1 item without a purchase price, give
    // purchase 10, sticker 16, valued count 2 and unvalued count 1. The !! cannot throw because
    // valued holds only filtered items, and a missing unitValue counts as 0.
    return ProfitSummary(
        valued.sumOf { it.purchasePrice!! * it.quantity },
        valued.sumOf { it.stickerPrice(markupPercent)!! * it.quantity },
        valued.sumOf { (it.unitValue ?: 0.0) * it.quantity },
        valued.sumOf { it.quantity },
        inStock.sumOf { it.quantity } - valued.sumOf { it.quantity },
    )
}

// --- Sales ------------------------------------------------------------------

fun salesSummary(sales: List<Sale>): SalesSummary {
    // Cost totals only cover sales with a known purchase price, so revenue is summed both over all
    // sales and over these.
    val withCost = sales.filter { it.purchasePrice != null }
    return SalesSummary(
        sales.sumOf { it.quantity },
        sales.sumOf { it.total },
        withCost.sumOf { it.total },
        withCost.sumOf { it.purchasePrice!! * it.quantity },
        sales.filter { it.purchasePrice == null }.sumOf { it.quantity },
        sales.sumOf { it.discount ?: 0.0 },
    )
}

val CARDMARKET_LANGUAGE_IDS = mapOf(
    "English" to 1,
    "French" to 2,
    "German" to 3,
    "Spanish" to 4,
    "Italian" to 5,
    "S-Chinese" to 6,
    "Japanese" to 7,
    "Portuguese" to 8,
    "Russian" to 9,
    "Korean" to 10,
    "T-Chinese" to 11,
    "Dutch" to 12,
)

/**
 * MT and NM both map to 1.0, falling to 0.25 for PO; there is no entry for CONDITION_ANY.
 */
val CONDITION_FACTORS = mapOf(
    "MT" to 1.0,
    "NM" to 1.0,
    "EX" to 0.85,
    "GD" to 0.7,
    "LP" to 0.55,
    "PL" to 0.4,
    "PO" to 0.25,
)

// --- Condition codes --------------------------------------------------------

/** Normalises a condition code, label or label prefix to its code. */
fun conditionCode(text: String?): String? {
    // Null in, null out.
    if (text == null) return null
    val t = text.trim().uppercase()
    // Codes, including "ALL", are returned as they are after trimming and upper-casing.
    if (t in CONDITIONS) return t
    // Matches a full label regardless of case, e.g. "near mint" → "NM".
    CONDITION_LABELS.entries.firstOrNull { it.value.uppercase() == t }?.let { return it.key }
    // Prefix fallback for shortened labels, e.g. "Exc." → "EX"; anything else gives null.
    return when {
        t.startsWith("MINT") -> "MT"
        t.startsWith("NEAR") -> "NM"
        t.startsWith("EXC") -> "EX"
        t.startsWith("LIGHT") -> "LP"
        t.startsWith("POOR") -> "PO"
        t.startsWith("PLAYED") -> "PL"
        t.startsWith("GOOD") -> "GD"
        else -> null
    }
}

val CARDMARKET_CONDITION_IDS = mapOf(
    "MT" to 1,
    "NM" to 2,
    "EX" to 3,
    "GD" to 4,
    "LP" to 5,
    "PL" to 6,
    "PO" to 7,
)

fun conditionAtLeast(listingCondition: String?, minimum: String): Boolean {
    // A minimum of "ALL", a null or unknown listing condition, and an unknown minimum all let the
    // listing pass.
    if (minimum == CONDITION_ANY) return true
    val c = conditionCode(listingCondition) ?: return true
    val cIndex = (CARDMARKET_CONDITION_IDS[c] ?: return true)
    val minIndex = (CARDMARKET_CONDITION_IDS[minimum] ?: return true)
    // A lower id is a better state, so EX (3) fails a minimum of NM (2), while NM passes a minimum
    // of EX.
    return cIndex <= minIndex
}

val CARDMARKET_COUNTRY_IDS = mapOf(
    "AT" to 1,
    "BE" to 2,
    "BG" to 3,
    "CH" to 4,
    "CY" to 5,
    "CZ" to 6,
    "DE" to 7,
    "DK" to 8,
    "EE" to 9,
    "ES" to 10,
    "FI" to 11,
    "FR" to 12,
    "GB" to 13,
    "GR" to 14,
    "HU" to 15,
    "IE" to 16,
    "IT" to 17,
    "LI" to 18,
    "LT" to 19,
    "LU" to 20,
    "LV" to 21,
    "MT" to 22,
    "NL" to 23,
    "NO" to 24,
    "PL" to 25,
    "PT" to 26,
    "RO" to 27,
    "SE" to 28,
    "SG" to 29,
    "SI" to 30,
    "SK" to 31,
)

val COUNTRY_NAMES = mapOf(
    "NL" to "Netherlands",
    "BE" to "Belgium",
    "DE" to "Germany",
    "FR" to "France",
    "IT" to "Italy",
    "ES" to "Spain",
    "AT" to "Austria",
)

val NEIGHBOUR_COUNTRIES = listOf("DE", "BE", "FR", "ES", "AT")
