package com.garvoza.app.data

/**
 * Every field has a default, so AppSettings() alone gives a complete configuration. All fields are
 * val, so a setting changes only through copy(), which keeps every field not named, and data-class
 * equality then tells whether anything changed.
 */
data class AppSettings(
    val threshold: Double = 1.0,
    val matchLanguage: Boolean = true,
    val defaultLanguage: String = "English",
    val defaultCondition: String = "NM",
    val defaultQuantity: Int = 1,
    val quickAdd: Boolean = false,
    val priceCountry: String = "NL",
    val useNeighbours: Boolean = true,
    val skipRecentHours: Int = 24,
    val markupPercent: Double = 20.0,
    val shopName: String = "",
    val labelSize: LabelSize = LabelSize.L50x30,
    val showStickers: Boolean = false,
    val ebaySites: List<String> = listOf("de", "nl", "com", "co.uk"), // eBay country domains to search
    val scanLanguage: String = "en", // language of the scanned cards
    val lastLabelCode: String = "",
    val onboardingDone: Boolean = false,
    val fairStartedAt: Long = 0L,                      // 0 = no fair running; else epoch millis
    // Label look
    val labelStyle: LabelStyle = LabelStyle.FULL,
    val labelQrRight: Boolean = false,
    val labelShowCondition: Boolean = true,
    val labelShowNumber: Boolean = true,
    val priceAlerts: Boolean = true,
    val priceAlertPercent: Double = 10.0,            // % move before a price alert fires
    val buyPercent: Double = 75.0,                   // Buy % of market price
    val ficheroDensity: Int = 2,
    val ficheroRotate: Boolean = false,
    val ficheroAddress: String = "",
    val briefingOn: Boolean = false,                 // daily summary
    val autoTrader: Boolean = false,
)
