package com.garvoza.app.net

import com.garvoza.app.data.Listing

/** Resultado de obtener los listings de una carta desde su página de Cardmarket. */
data class CardmarketPage(
    val canonicalUrl: String?,
    val idProduct: Long?,
    val listings: List<Listing>,
    val trend: Double?,
    /** Media de los últimos 30 días. */
    val avg30: Double?,
    val from: Double?,
    /** TREND/AVG de la versión reverse holo, si existe. */
    val reverseTrend: Double? = null,
    val reverseAvg30: Double? = null,
    /** True si los listings vienen filtrados por país. */
    val countryFilterOk: Boolean,
    /** Diagnóstico del parser. */
    val debug: String = "",
    /** Código impreso del número (p. ej. CSV10C) si Cardmarket lo expone en la ficha. */
    val printedCode: String? = null,
    /** URL de la imagen de la carta si la ficha la expone. */
    val imageUrl: String? = null
) {
    /**
     * Reverse holo falls back to the plain trend when there is no reverse value. The plain case
     * never reads reverseTrend.
     */
    fun trendFor(reverseHolo: Boolean): Double? =
        if (reverseHolo) reverseTrend ?: trend else trend

    /**
     * The 30-day average uses the same fallback.
     */
    fun avg30For(reverseHolo: Boolean): Double? =
        if (reverseHolo) reverseAvg30 ?: avg30 else avg30
}
