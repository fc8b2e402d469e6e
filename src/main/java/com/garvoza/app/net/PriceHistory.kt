/*
 * A list of price points plus nullable avg1, avg7, avg30 and trend values.
 */
package com.garvoza.app.net

data class PriceHistory(
    val points: List<PricePoint>,
    val avg1: Double?,
    val avg7: Double?,
    val avg30: Double?,
    val trend: Double?
)
