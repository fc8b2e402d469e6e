package com.garvoza.app.net

import com.garvoza.app.data.CardCandidate
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Detalle en paralelo (máximo 16 cartas). */
internal suspend fun collectCandidates(
    found: LinkedHashMap<String, TcgdexClient.Brief>,
    codeBySet: Map<String, String?>,
    lang: String,
): List<CardCandidate> = coroutineScope {
    // Only the first 16 briefs in insertion order get details; failures are dropped.
    found.values.take(16).map { b ->
        async {
            // The set id is the card id up to its last '-'. Without a known code the id's part
            // before '-' is shown, e.g. "sv1-5" gives "SV1".
            searchDetail(b, codeBySet[b.id.substringBeforeLast('-')] ?: b.id.substringBefore('-').uppercase(), lang)
        }
    }.awaitAll().filterNotNull()
}
