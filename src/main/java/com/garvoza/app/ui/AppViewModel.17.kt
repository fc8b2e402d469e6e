package com.garvoza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.JapaneseSets
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.net.CardmarketLinks
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.util.AppLog
import kotlinx.coroutines.Job

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var previewJob: Job? = null
    private val reader = CardmarketReader(application)

    /** Resolves the Cardmarket product page for a card candidate.
     *
     *  Japanese candidates are first looked up in the Cardmarket sets mapped to their Japanese
     *  set key; then a redirect URL carried by the candidate is resolved; finally the set name
     *  and number are searched. A Cardmarket challenge is always passed on; other failures
     *  give no URL. */
    private suspend fun cardmarketUrlFor(candidate: CardCandidate): String? {
        // Japanese set key: from TCGdex JP ids (setCode, else the id between ':' and the last
        // '-'), or the set code of a manual candidate when the card language uses Asian codes.
        val candidateJpSetKey = when {
            // Example without setCode: "tcgdex-ja:SV1a-012" gives "SV1a-012" after ':', then
            // "SV1a" before the last '-'.
            candidate.id.startsWith("tcgdex-ja:") -> candidate.setCode ?: candidate.id.substringAfter(':').substringBeforeLast('-')
            candidate.id.startsWith("manual:") && cardLanguage.asianCodes -> candidate.setCode
            else -> null
        }
        // With no key or no mapped sets, this step is skipped, and a set that fails is logged
        // while the next is tried.
        candidateJpSetKey?.let { key -> JapaneseSets.cardmarketSets(key)?.let { sets ->
            for (set in sets) {
                // The challenge catch must stay before the general one, so a challenge reaches the
                // caller instead of being logged. The first set that yields a URL wins, and later
                // sets are not tried.
                try { reader.findProductUrl(set, candidate.name, candidate.number)?.let { url ->
                    AppLog.info("Japanse set $key → $set: $url"); return url
                } } catch (e: CardmarketChallengeException) { throw e }
                catch (e: Exception) { AppLog.error("Japanse set $set op Cardmarket zoeken mislukt", e) }
            }
        } }
        // A redirect URL carried by the candidate is resolved to the product page.
        candidate.cardmarketRedirectUrl?.let { redirect ->
            CardmarketLinks.resolve(redirect)?.let { return it }
        }
        // Manual candidates and candidates without set name or number get no catalogue search.
        if (candidate.id.startsWith("manual:")) return null
        // isBlank also rejects whitespace-only values.
        if (candidate.setName.isBlank() || candidate.number.isBlank()) return null
        return try { reader.findProductUrl(candidate.setName, candidate.name, candidate.number) }
        catch (e: CardmarketChallengeException) { throw e }
        catch (e: Exception) { null }
    }

    fun closeCardPreview() { previewJob?.cancel(); setPreview(null) }

}
