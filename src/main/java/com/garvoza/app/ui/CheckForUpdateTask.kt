/*
 * Fetches a remote JSON manifest and, when it reports a higher versionCode than this build, stores
 * the version name, notes and an https download URL on the view model.
 */
package com.garvoza.app.ui

import com.garvoza.app.BuildConfig
import com.garvoza.app.net.Http
import com.garvoza.app.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun checkForUpdateTask(
    base: String,
    model: AppViewModel
) {
    // Any network, timeout or JSON failure is swallowed, so a failed check leaves model.update
    // unchanged.
    try {
        // The blocking request runs on the IO dispatcher with a 15-second read timeout.
        val body = withContext(Dispatchers.IO) { Http.get("$base/download/latest.json", readTimeoutMs = 15000) }
        val json = JSONObject(body)
        // A missing versionCode reads as 0, which is not treated as a newer version.
        val code = json.optInt("versionCode", 0)
        if (code > BuildConfig.VERSION_CODE) {
            val baseHost = runCatching { java.net.URL(base).host }.getOrNull()
            val remoteUrl = json.optString("url")
            // Alleen een https-url op dezelfde host als de basis-url wordt vertrouwd.
            val downloadUrl = remoteUrl
                .takeIf {
                    it.startsWith("https://") &&
                        runCatching { java.net.URL(it).host }.getOrNull() == baseHost
                }
                ?: "$base/download/GarvoZa.apk"
            // The fallback is https only when base is https, so an http base never yields an
            // update.
            if (downloadUrl.startsWith("https://")) {
                model.update =
                    AppViewModel.AppUpdate(
                        versionName = json.optString("versionName", "?"),
                        url = downloadUrl,
                        notes = json.optString("notes")
                    )
                AppLog.info("Nieuwe versie beschikbaar: ${json.optString("versionName")} ($code)")
            }
        }
    } catch (_: Throwable) { /* fouten stil negeren */ }
}
