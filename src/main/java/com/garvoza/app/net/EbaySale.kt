package com.garvoza.app.net

/**
 * Ein einzelner abgeschlossener eBay-Verkauf.
 *
 * [priceEur] ist der Artikelpreis in EUR umgerechnet, [shippingEur] getrennt und nicht
 * hineingerechnet.
 */
data class EbaySale(
    val site: String,            // z.B. "de", "pl" — die Ursprungs-TLD
    val itemId: String,
    val title: String,
    val price: Double,           // wie bei eBay angezeigt
    val currency: String,        // ISO-Code (EUR, USD, ...)
    val priceEur: Double,        // in EUR umgerechnet — Vergleichsbasis zwischen Seiten
    val shippingEur: Double?,    // null = Versand nicht angegeben
    val soldAt: Long?,           // null = kein Endedatum bekannt
    val imageUrl: String?,
    val condition: String?,
) {
    /**
     * The link is built only from site and itemId, with the site used as the domain ending.
     * Nothing here checks that either value fits a URL.
     */
    val url get() = "https://www.ebay.$site/itm/$itemId"
    /** Herkunftsangabe, z.B. "eBay.de". */
    val siteLabel get() = "eBay.$site"
}
