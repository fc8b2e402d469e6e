package com.garvoza.app.net

/**
 * Cardmarket-Preisangaben (alle nullbar: nicht jeder Preis ist für jede Karte vorhanden):
 *
 * - [low]       – niedrigster Angebotspreis.
 * - [trend]     – Cardmarket-Trend.
 * - [avg30]     – 30-Tage-Durchschnitt.
 * - [lowHolo]   – niedrigster Holo-Angebotspreis.
 * - [trendHolo] – Holo-Trend.
 */
data class GuidePrice(
    val low: Double?,
    val trend: Double?,
    val avg30: Double?,
    val lowHolo: Double?,
    val trendHolo: Double?,
)
