package com.garvoza.app.net

import com.garvoza.app.data.CardCandidate

internal suspend fun fetchCandidate(brief: TcgdexClient.Brief): CardCandidate? = try {
    TcgdexClient.detail(brief, null, "en")
} catch (_: Throwable) {
    null
}
