package com.garvoza.app.net

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enlaces de Cardmarket: validación de hosts permitidos, normalización de fichas
 * de producto y resolución de enlaces de redirección.
 */
object CardmarketLinks {

    private val productRegex = Regex(
        """https?://(www\.)?cardmarket\.com/[a-z]{2}/Pokemon/Products(/Singles/[^/?#]+/[^/?#]+|\?idProduct=\d+)""",
        RegexOption.IGNORE_CASE
    )

    private val trustedHosts = setOf("www.cardmarket.com", "cardmarket.com", "prices.pokemontcg.io")

    /** Devuelve la URL solo si es https en un host permitido. */
    fun trustedUrlOrNull(url: String?): String? {
        val u = url?.trim() ?: return null
        if (u.isBlank()) return null
        val parsed = runCatching { URL(u) }.getOrNull() ?: return null
        val ok = parsed.protocol == "https" && trustedHosts.contains(parsed.host.lowercase())
        return if (ok) u else null
    }

    fun isCardmarket(url: String): Boolean = runCatching {
        URL(url).let { it.protocol == "https" && it.host.lowercase() in setOf("www.cardmarket.com", "cardmarket.com") }
    }.getOrDefault(false)

    /** Si la URL ya apunta a una ficha de producto de Cardmarket, la normaliza (en/www). */
    fun productUrlOrNull(url: String?): String? {
        // Only the matched text is kept, so a query or fragment after a Singles path is dropped.
        val match = url?.let { productRegex.find(it)?.value } ?: return null
        return match.replace(Regex("""cardmarket\.com/[a-z]{2}/""", RegexOption.IGNORE_CASE), "cardmarket.com/en/")
            .replace("://cardmarket.com", "://www.cardmarket.com")
    }

    /**
     * Sigue hasta 8 redirecciones por hosts permitidos y devuelve la ficha de producto
     * de Cardmarket normalizada. Devuelve null si no acaba en una.
     */
    suspend fun resolve(redirectUrl: String): String? = withContext(Dispatchers.IO) {
        productUrlOrNull(redirectUrl)?.let { return@withContext it }
        trustedUrlOrNull(redirectUrl) ?: return@withContext null
        var current = redirectUrl
        repeat(8) {
            val connection = URL(current).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    // Redirects are followed by hand so each hop's host is checked before it is
                    // requested.
                    instanceFollowRedirects = false
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Android) GarvoZa")
                }
                val code = connection.responseCode
                // A non-3xx answer ends the chain before any product page is reached.
                if (code !in 300..399) return@withContext null
                val location = connection.getHeaderField("Location") ?: return@withContext null
                // Location may be relative, so it is resolved against the URL that returned it.
                current = URL(URL(current), location).toString()
                productUrlOrNull(current)?.let { return@withContext it }
                // A hop off https or off the allowed hosts ends the walk with null.
                trustedUrlOrNull(current) ?: return@withContext null
                // Ya en Cardmarket pero sin ficha de producto: no se sigue más.
                if (current.contains("cardmarket.com", ignoreCase = true)) return@withContext null
            } catch (e: Exception) {
                // Malformed URLs, timeouts and I/O errors all give null. The finally block still
                // disconnects on every return.
                return@withContext null
            } finally {
                connection.disconnect()
            }
        }
        // Eight hops without a product page give null.
        null
    }

    fun searchUrl(query: String): String =
        "https://www.cardmarket.com/en/Pokemon/Products/Search?searchString=" +
            URLEncoder.encode(query, "UTF-8")
}
