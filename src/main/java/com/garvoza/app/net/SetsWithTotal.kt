package com.garvoza.app.net

import kotlinx.coroutines.coroutineScope

/**
 * Sets cuyo nº oficial coincide con [total]; vacío si [total] no es positivo.
 */
suspend fun setsWithTotal(total: Int, lang: String): List<TcgdexClient.SetInfo> = coroutineScope {
    // Non-positive totals return empty without loading any sets.
    if (total <= 0) emptyList() else TcgdexClient.loadSets(lang).filter { it.official == total }
}
