package com.garvoza.app.net

import com.garvoza.app.data.CardCandidate

/** Detalle de una carta; cualquier fallo se descarta como null. */
internal suspend fun searchDetail(
    brief: TcgdexClient.Brief,
    code: String?,
    lang: String,
): CardCandidate? = try {
    TcgdexClient.detail(brief, code, lang)
} catch (_: Throwable) {
    // Every failure yields null, so callers just get fewer candidates.
    null
}
