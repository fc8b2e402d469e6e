package com.garvoza.app.data

/** Een mogelijke kaart voor een invoer. */
data class CardCandidate(
    val id: String,
    val name: String,
    val number: String,
    val setName: String,
    val setCode: String?,
    /** set-total (noemer van x/y). */
    val setTotal: String?,
    val rarity: String?,
    val imageSmall: String?,
    val imageLarge: String?,
    /** Cardmarket-pagina van deze kaart. */
    val cardmarketRedirectUrl: String?,
    val trendPrice: Double?,
    val lowPrice: Double?,
    /** Cardmarket productId. */
    val idProduct: Long? = null,
    /** HP en aanvallen van de kaart. */
    val hp: Int? = null,
    val attacks: List<String> = emptyList(),
    /** Naam in de kaarttaal, indien bekend. */
    val localName: String? = null,
) {
    /**
     * For example, number "25" with setTotal "102" gives "25/102". Without a total it is just
     * "25".
     */
    val numberLabel: String get() = if (setTotal != null) "$number/$setTotal" else number
    /**
     * A null setCode is left out, leaving only the number label.
     */
    val codeLabel: String get() = listOf(setCode, numberLabel).filterNotNull().joinToString(" ")
}
