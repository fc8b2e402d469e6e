package com.garvoza.app.net

import com.garvoza.app.data.CardCandidate
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Busca la contraparte de los nombres dados (`"Baxcalibur"`) entre los sets cuyo
 * código empieza por alguno de [eraPrefixes], priorizando los sets de [primary].
 */
suspend fun searchCounterpart(
    names: List<String>,
    eraPrefixes: List<String>,
    primary: List<String>,
): List<CardCandidate> = coroutineScope {
    val base = TcgdexClient.base(TcgdexClient.EN)
    val raw = LinkedHashMap<String, TcgdexClient.Brief>()
    for (n in names.map { it.trim() }.filter { it.length >= 3 }.distinct().take(3)) {
        val hits = TcgdexClient.briefs("$base/cards?name=${TcgdexClient.enc(n)}").filter { b ->
            val code = b.id.substringBeforeLast('-')
            eraPrefixes.any { code.startsWith(it) }
        }.sortedBy { b ->
            val code = b.id.substringBeforeLast('-')
            // Sets outside primary rank last; the stable sort keeps their returned order.
            primary.indexOf(code).let { if (it < 0) primary.size else it }
        }
        for (b in hits) raw.putIfAbsent(b.id, b)
        // Later names are queried only while earlier ones matched nothing.
        if (raw.isNotEmpty()) break
    }
    // At most 16 fetches run concurrently; null results are dropped.
    raw.values.take(16).map { b -> async { fetchCandidate(b) } }.awaitAll().filterNotNull()
}
