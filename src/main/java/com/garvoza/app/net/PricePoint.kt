/*
 * A day label with nullable low, trend and avg30 prices.
 */
package com.garvoza.app.net

data class PricePoint(
    val day: String,
    val low: Double?,
    val trend: Double?,
    val avg30: Double?
)
