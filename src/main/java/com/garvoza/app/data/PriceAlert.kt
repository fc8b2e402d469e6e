/*
 * A price alert with its type, trigger value and optional reference prices.
 */
package com.garvoza.app.data

data class PriceAlert(
    val type: Type,
    val value: Double,
    val sellPrice: Double?,
    val purchasePrice: Double?,
    val suggested: Double?,
) {
    enum class Type { ABOVE_SELL, BELOW_PURCHASE }
}
