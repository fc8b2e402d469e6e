package com.garvoza.app.net

import com.garvoza.app.data.CardCandidate
import kotlinx.coroutines.coroutineScope

suspend fun searchCards(
    lang: String,
    number: String?,
    nameCandidates: List<String>,
    setHint: String?,
    hpHint: Int?,
): List<CardCandidate> = coroutineScope {
    val api = TcgdexClient.base(lang)
    val n = number?.let { TcgdexClient.normalizeNumber(it) }
    val names = nameCandidates
        .map { it.trim().trim('-', '–', '—', '/', '.', ',', ' ').trim() }
        .filter { it.length >= 3 }
        .distinct()
        .take(4)
    // Insertion order matters: collectCandidates keeps only the first 16 entries.
    val found = LinkedHashMap<String, TcgdexClient.Brief>()
    val sets = setHint?.takeIf { it.isNotBlank() }
        ?.let { code ->
            TcgdexClient.setIdsFor(code, lang)
        } ?: emptyList()
    val setIds = sets.map { it.first }
    val codeBySet = sets.associate { it.first to it.second }

    fun add(b: List<TcgdexClient.Brief>, exact: Boolean) {
        b.forEach { c ->
            if (exact && n != null && TcgdexClient.normalizeNumber(c.localId) != n) {
                return@forEach
            }
            // The first brief seen for an id wins.
            found.putIfAbsent(c.id, c)
        }
    }

    fun inSet(b: List<TcgdexClient.Brief>, sid: String) = b.filter {
        it.id.substringBeforeLast('-') == sid
    }

    fun fire(query: String, exact: Boolean) {
        TcgdexClient.briefs("$api/cards?$query").let { add(it, exact) }
    }

    // 1) Set dado + número.
    if (n != null) {
        setIds.forEach { sid ->
            add(inSet(TcgdexClient.briefs(
                "$api/cards?set.id=${TcgdexClient.enc(sid)}&localId=${TcgdexClient.enc(n)}"), sid), true)
        }
    }
    // This matches on the first word of a name, e.g. "Pikachu V" matches any hit containing
    // "Pikachu".
    val fromNumber = found.values.any { c ->
        names.any { c.name.contains(it.split(" ").first(), ignoreCase = true) }
    }

    // 2) Set dado + nombre, si ninguna carta hallada por número coincide con un nombre.
    //    Por cada set se deja de probar nombres en cuanto hay algún resultado.
    if (!fromNumber && setIds.isNotEmpty() && names.isNotEmpty()) {
        setIds.forEach { sid ->
            for (nm in names) {
                val hits = inSet(TcgdexClient.briefs(
                    "$api/cards?set.id=${TcgdexClient.enc(sid)}&name=${TcgdexClient.enc(nm)}"), sid)
                add(hits, false)
                // Only a hit of this name query ends the set's loop; step 1 hits do not.
                if (hits.isNotEmpty()) break
            }
        }
    }
    if (found.isEmpty() && setIds.isNotEmpty() && names.isEmpty()) {
        // Set dado pero sin nombre: no se adivina la carta.
        return@coroutineScope emptyList()
    }

    // 4) Nombre + número.
    if (found.isEmpty()) {
        for (nm in names) {
            // Without a number, this loop sends no queries.
            n?.let { fire("name=${TcgdexClient.enc(nm)}&localId=${TcgdexClient.enc(it)}", true) }
            if (found.isNotEmpty()) break
        }
    }

    // 5) Nombre + HP, cuando no hay número.
    if (found.isEmpty() && n == null && hpHint != null) {
        for (nm in names) {
            fire("name=${TcgdexClient.enc(nm)}&hp=$hpHint", false)
            if (found.isNotEmpty()) break
        }
    }

    // 6) Solo el número, si empieza por letra.
    if (found.isEmpty() && n != null && n.first().isLetter()) {
        // Exact, so only cards whose normalized localId equals n are kept.
        add(TcgdexClient.briefs("$api/cards?localId=${TcgdexClient.enc(n)}"), true)
    }

    // 7) Solo el nombre (hasta 20 resultados por nombre).
    if (found.isEmpty()) {
        for (nm in names) {
            fire("name=${TcgdexClient.enc(nm)}&pagination:itemsPerPage=20", false)
            if (found.isNotEmpty()) break
        }
    }

    collectCandidates(found, codeBySet, lang)
}
