package com.garvoza.app.data

import java.util.Locale

/**
 * Product images are only used when the URL is https and points at a trusted host;
 * any other URL is rejected.
 */
object CardmarketImage {
    /**
     * Only https URLs pass. The host is the text after the scheme, up to the first '/', '?' or
     * '#', compared in lowercase.
     */
    fun trusted(url: String): String? {
        if (!url.startsWith("https://")) return null
        val host = url.removePrefix("https://").substringBefore('/').substringBefore('?').substringBefore('#')
            .lowercase(Locale.ROOT)
        // The leading dot lets any subdomain of cardmarket.com match, but not a host like
        // xcardmarket.com.
        return if (host == "assets.tcgdex.net" || host == "cardmarket.com" ||
            host.endsWith(".cardmarket.com")) url else null
    }
}
