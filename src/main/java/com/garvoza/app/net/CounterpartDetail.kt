/*
 * Fetches one card's English detail, returning null if the fetch throws anything.
 */
package com.garvoza.app.net

import com.garvoza.app.data.CardCandidate

internal suspend fun fetchCandidate(brief: TcgdexClient.Brief): CardCandidate? = try {
    // Unlike searchDetail, this passes no set code and always uses TcgdexClient.EN.
    TcgdexClient.detail(brief, null, TcgdexClient.EN)
} catch (_: Throwable) {
    null
}
