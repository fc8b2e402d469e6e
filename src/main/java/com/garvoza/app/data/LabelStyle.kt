/*
 * Lists what a label can show, as display text plus flags for price and code.
 */
package com.garvoza.app.data

/** What a label shows. */
enum class LabelStyle(val label: String, val showsPrice: Boolean, val showsCode: Boolean) {
    FULL("QR, prijs, naam en code", showsPrice = true, showsCode = true),
    PRICE_QR("Prijs en QR (met eigen code)", showsPrice = true, showsCode = true),
    NAME_QR("Kaartnaam en QR, zonder prijs (met je naam en eigen code)", showsPrice = false, showsCode = true),
    /**
     * QR_ONLY is the one style where both flags are false.
     */
    QR_ONLY("Alleen QR", showsPrice = false, showsCode = false)
}
