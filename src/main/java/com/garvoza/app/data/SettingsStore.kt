/*
 * Persists the app settings in the private "settings" SharedPreferences file, one key per field,
 * and offers generic string and long entries in the same file. load reads every key with a
 * fallback default, so a fresh install still yields complete settings, and save writes them all
 * back in one asynchronous apply. Both must map the same keys; enum and list fields are stored as
 * text and parsed back on load.
 */
package com.garvoza.app.data

import android.content.Context
import android.content.SharedPreferences

class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // one-time migration: a stored threshold of 5 is reset to 1
    private fun threshold(): Double {
        var t = prefs.getFloat("threshold", 1f)
        // The flag makes the reset run once, so a threshold of 5 saved afterwards is kept.
        if (!prefs.getBoolean("thresholdV2", false)) {
            if (t == 5f) t = 1f
            // Written even when the value is unchanged, so that the flag gets stored.
            prefs.edit().putFloat("threshold", t).putBoolean("thresholdV2", true).apply()
        }
        // The floor applies on each read without being saved, so a stored 0.5 loads as 1.0.
        return t.toDouble().coerceAtLeast(1.0)
    }

    /**
     * An unknown or missing enum name makes valueOf throw, and runCatching turns that into the
     * default. For ebaySites only a missing key gives the four default sites; a stored empty
     * string splits to one blank entry, which the filter drops, giving an empty list.
     */
    fun load() = AppSettings(
        threshold = threshold(),
        matchLanguage = prefs.getBoolean("matchLanguage", true),
        defaultLanguage = prefs.getString("defaultLanguage", "English") ?: "English",
        defaultCondition = prefs.getString("defaultCondition", "NM") ?: "NM",
        defaultQuantity = prefs.getInt("defaultQuantity", 1),
        quickAdd = prefs.getBoolean("quickAdd", false),
        priceCountry = prefs.getString("priceCountry", "NL") ?: "NL",
        skipRecentHours = prefs.getInt("skipRecentHours", 24),
        useNeighbours = prefs.getBoolean("useNeighbours", true),
        markupPercent = prefs.getFloat("markupPercent", 20f).toDouble(),
        shopName = prefs.getString("shopName", "") ?: "",
        labelSize = runCatching { LabelSize.valueOf(prefs.getString("labelSize", null) ?: "") }
            .getOrDefault(LabelSize.L50x30),
        showStickers = prefs.getBoolean("showStickers", false),
        ebaySites = (prefs.getString("ebaySites", null) ?: "de,nl,com,co.uk")
            .split(',').filter { it.isNotBlank() },
        scanLanguage = prefs.getString("scanLanguage", "en") ?: "en",
        lastLabelCode = prefs.getString("lastLabelCode", "") ?: "",
        onboardingDone = prefs.getBoolean("onboardingDone", false),
        fairStartedAt = prefs.getLong("fairStartedAt", 0L),
        labelStyle = runCatching { LabelStyle.valueOf(prefs.getString("labelStyle", null) ?: "") }
            .getOrDefault(LabelStyle.FULL),
        labelQrRight = prefs.getBoolean("labelQrRight", false),
        labelShowCondition = prefs.getBoolean("labelShowCondition", true),
        labelShowNumber = prefs.getBoolean("labelShowNumber", true),
        priceAlerts = prefs.getBoolean("priceAlerts", true),
        priceAlertPercent = prefs.getFloat("priceAlertPercent", 10f).toDouble(),
        buyPercent = prefs.getFloat("buyPercent", 75f).toDouble(),
        ficheroDensity = prefs.getInt("ficheroDensity", 2),
        ficheroRotate = prefs.getBoolean("ficheroRotate", false),
        ficheroAddress = prefs.getString("ficheroAddress", "") ?: "",
        briefingOn = prefs.getBoolean("briefingOn", false),
        autoTrader = prefs.getBoolean("autoTrader", false),
    )

    /**
     * Doubles are stored as Float, so they lose precision, and the threshold is not floored here
     * but only on load.
     */
    fun save(s: AppSettings) = prefs.edit()
        .putFloat("threshold", s.threshold.toFloat())
        .putBoolean("matchLanguage", s.matchLanguage)
        .putString("defaultLanguage", s.defaultLanguage)
        .putString("defaultCondition", s.defaultCondition)
        .putInt("defaultQuantity", s.defaultQuantity)
        .putBoolean("quickAdd", s.quickAdd)
        .putString("priceCountry", s.priceCountry)
        .putInt("skipRecentHours", s.skipRecentHours)
        .putBoolean("useNeighbours", s.useNeighbours)
        .putFloat("markupPercent", s.markupPercent.toFloat())
        .putString("shopName", s.shopName)
        .putString("labelSize", s.labelSize.name)
        .putBoolean("showStickers", s.showStickers)
        .putString("ebaySites", s.ebaySites.joinToString(","))
        .putString("scanLanguage", s.scanLanguage)
        .putString("lastLabelCode", s.lastLabelCode)
        .putBoolean("onboardingDone", s.onboardingDone)
        .putLong("fairStartedAt", s.fairStartedAt)
        .putString("labelStyle", s.labelStyle.name)
        .putBoolean("labelQrRight", s.labelQrRight)
        .putBoolean("labelShowCondition", s.labelShowCondition)
        .putBoolean("labelShowNumber", s.labelShowNumber)
        .putBoolean("priceAlerts", s.priceAlerts)
        .putFloat("priceAlertPercent", s.priceAlertPercent.toFloat())
        .putFloat("buyPercent", s.buyPercent.toFloat())
        .putInt("ficheroDensity", s.ficheroDensity)
        .putBoolean("ficheroRotate", s.ficheroRotate)
        .putString("ficheroAddress", s.ficheroAddress)
        .putBoolean("briefingOn", s.briefingOn)
        .putBoolean("autoTrader", s.autoTrader)
        .apply()

    /** Generic string storage in the settings preferences. */
    fun getString(key: String): String? = prefs.getString(key, null)
    /**
     * These keys share the file with the settings above, so passing one of their names overwrites
     * that setting.
     */
    fun putString(key: String, value: String) { prefs.edit().putString(key, value).apply() }

    /** Generic long storage in the settings preferences. */
    fun getLong(key: String): Long = prefs.getLong(key, 0L)
    /**
     * getLong cannot tell an absent key from a stored 0.
     */
    fun putLong(key: String, value: Long) { prefs.edit().putLong(key, value).apply() }
}
