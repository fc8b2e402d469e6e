/*
 * Downloads a price guide JSON file and streams it with JsonReader, keeping only entries for the
 * requested product ids. fetch runs on the IO dispatcher and rejects any non-2xx status. It then
 * walks the top-level object, takes createdAt and passes each priceGuides element to readEntry.
 * readEntry consumes that whole element and returns an id and price pair, or null. Other top-level
 * keys are skipped, and the caller gets createdAt plus a map keyed by product id.
 */
package com.garvoza.app.net

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Publieke Cardmarket price_guide-dump. */
object PriceGuide {

    /**
     * The getter reads the system property on every access, so the base address can be overridden
     * without rebuilding.
     */
    private val URL_POKEMON get() = System.getProperty("garvoza.priceguide", "https://downloads.s3.cardmarket.com") + "/productCatalog/priceGuide/price_guide_6.json"

    /**
     * createdAt stays null when the file has no createdAt key.
     */
    data class Result(val createdAt: String?, val prices: Map<Long, GuidePrice>)

    /**
     * Streamt het bestand en bewaart alleen de idProduct's die in [wantedIds] zitten. Zo blijft
     * het piekgeheugen beperkt.
     */
    suspend fun fetch(wantedIds: Set<Long>): Result = withContext(Dispatchers.IO) {
        val conn = URL(URL_POKEMON).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 120_000
        try {
            val code = conn.responseCode
            // Non-2xx statuses throw with an empty body, since the error stream is never read.
            if (code !in 200..299) throw HttpException(code, "")
            JsonReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { r ->
                var createdAt: String? = null
                val out = HashMap<Long, GuidePrice>()
                r.beginObject()
                while (r.hasNext()) {
                    when (r.nextName()) {
                        "createdAt" -> createdAt = r.nextString()
                        "priceGuides" -> {
                            r.beginArray()
                            while (r.hasNext()) {
                                // If an id appears twice, the later entry overwrites the earlier
                                // one.
                                readEntry(r, wantedIds)?.let { (id, gp) -> out[id] = gp }
                            }
                            r.endArray()
                        }
                        else -> r.skipValue()
                    }
                }
                r.endObject()
                Result(createdAt, out)
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Leest één priceGuides-item; null als idProduct ontbreekt of niet in [wanted] zit. Ontbrekende prijzen worden null. */
    @Throws(IOException::class)
    internal fun readEntry(r: JsonReader, wanted: Set<Long>): Pair<Long, GuidePrice>? {
        var id: Long? = null
        val vals = HashMap<String, Double>()
        r.beginObject()
        while (r.hasNext()) {
            val name = r.nextName()
            // Null values are dropped before the name check, so a null idProduct leaves id unset
            // and the entry yields null.
            if (r.peek() == JsonToken.NULL) {
                r.nextNull()
                continue
            }
            if (name == "idProduct") {
                id = r.nextLong()
            } else if (r.peek() == JsonToken.NUMBER) {
                // Only numeric tokens are kept; a quoted price such as "1.5" is skipped and ends
                // up null.
                vals[name] = r.nextDouble()
            } else {
                r.skipValue()
            }
        }
        // The entry is fully consumed even when it is discarded later, so the array loop in fetch
        // stays aligned.
        r.endObject()
        // Example: {"idProduct":5,"low":1.2} with wanted {5} gives 5 paired with low 1.2 and every
        // other price null.
        val pid = id ?: return null
        if (!wanted.contains(pid)) return null
        return pid to GuidePrice(
            low = vals["low"],
            trend = vals["trend"],
            avg30 = vals["avg30"],
            lowHolo = vals["low-holo"],
            trendHolo = vals["trend-holo"]
        )
    }
}
