package com.garvoza.app.net

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * Reads script results from a WebView as JSON objects or raw strings. Every call suspends until
 * the WebView callback answers.
 */
class CardmarketReader {
    /**
     * Führt [script] im WebView aus und liest das Ergebnis als JSON-Objekt. Das Skript liefert einen
     * JSON-String, den evaluateJavascript nochmals als JSON-Wert kodiert; daher der Umweg über ein
     * Array. null, wenn kein oder kein gültiges Ergebnis kommt.
     */
    private suspend fun evaluate(view: android.webkit.WebView, script: String): JSONObject? =
        withContext(Dispatchers.Main) {
            // The WebView is only touched on the main thread. The coroutine resumes once from the
            // callback with the parsed result.
            suspendCancellableCoroutine { cont ->
                view.evaluateJavascript(script) { raw ->
                    val result = try {
                        // A script result of undefined or null arrives as the text "null", so both
                        // give null.
                        if (raw == null || raw == "null") null
                        else JSONObject(JSONArray("[$raw]").getString(0))
                    } catch (e: Exception) {
                        // Any parse failure, such as a result that is not a JSON object string,
                        // yields null instead of throwing.
                        null
                    }
                    // The callback can fire after the caller was cancelled, so only an active
                    // continuation is resumed.
                    if (cont.isActive) cont.resume(result)
                }
            }
        }

    /** Führt [script] im WebView aus und liefert das Ergebnis unverändert. */
    private suspend fun evaluateRaw(view: android.webkit.WebView, script: String): String? =
        withContext(Dispatchers.Main) {
            // Not decoded: a string result still arrives JSON-quoted.
            suspendCancellableCoroutine { cont ->
                view.evaluateJavascript(script) { raw ->
                    if (cont.isActive) cont.resume(raw)
                }
            }
        }
}
