package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.net.CardmarketRateLimitedException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val repo = InventoryRepository(application)

    private val bulkProgressState = mutableStateOf<String?>(null)
    /** Voortgang van "Alles verversen", bv. "Prijzen ophalen: 4 van 60". */
    val bulkProgress: String? get() = bulkProgressState.value
    private fun setBulkProgress(v: String?) { bulkProgressState.value = v }

    private var bulkCancel = false

    fun refreshAll() {
        // Progress is non-null only while a run is active, so a second tap is ignored.
        if (bulkProgress != null) return
        viewModelScope.launch {
            // With skipRecentHours = 6, prices updated in the last 6 hours are skipped. A null
            // priceUpdatedAt counts as 0, so that item is always due.
            val cutoff = System.currentTimeMillis() - settings.skipRecentHours * 3600000L
            val all = repo.items.value.filter { it.quantity > 0 }
            val todo = all.filter { it.cardmarketUrl != null && (it.priceUpdatedAt ?: 0L) < cutoff }
            val noUrl = all.count { it.cardmarketUrl == null }
            if (todo.isEmpty()) {
                toast(if (noUrl > 0) "Alles is recent bijgewerkt. $noUrl kaart(en) nog niet gekoppeld." else "Alles is recent bijgewerkt.")
                return@launch
            }
            var done = 0
            var failed = 0
            // Clears an earlier cancel so it doesn't stop this run.
            bulkCancel = false
            try {
                try {
                    for ((i, item) in todo.withIndex()) {
                        if (bulkCancel) break
                        setBulkProgress("Prijzen ophalen: ${i + 1} van ${todo.size}")
                        val ok = refreshPrices(item, quiet = true)
                        if (ok) done++ else failed++
                        // Stop the batch after 5 failures without any success.
                        if (failed >= 5 && done == 0) break
                        // 1.5 s pause between requests
                        delay(1500)
                    }
                    if (failed >= 5 && done == 0) {
                        toast("Ophalen lukt niet. Controleer je internet of open Cardmarket één keer via 'Koppelen'.")
                    }
                } catch (e: CardmarketChallengeException) {
                    // The retry runs after the finally block has cleared the progress, so the
                    // guard in refreshAll lets it through. Items refreshed before the challenge
                    // now count as recent and are skipped.
                    setChallengeRequest(ChallengeRequest(e.url) { refreshAll() })
                    toast("Cardmarket wil even controleren. Daarna gaat het verversen verder.")
                } catch (e: CardmarketRateLimitedException) {
                    toast(e.message ?: "Cardmarket blokkeert tijdelijk.")
                }
                // These are linked items skipped as recent. For example, 60 items with 40 due and
                // 5 unlinked leaves 15 skipped.
                val skipped = all.size - todo.size - noUrl
                toast("Klaar: $done bijgewerkt" +
                    (if (failed > 0) ", $failed mislukt" else "") +
                    (if (skipped > 0) ", $skipped recent al gedaan" else "") + ".")
            } finally {
                // Clearing here also runs on cancellation or an uncaught exception.
                setBulkProgress(null)
            }
            checkPriceAlerts()
            updateGuide(false)
        }
    }

    /**
     * Checked before each item, so the current request and pause still finish.
     */
    fun cancelRefreshAll() { bulkCancel = true }
    private val readerTestLogState = mutableStateOf<List<String>>(emptyList())
    val readerTestLog: List<String> get() = readerTestLogState.value
    private fun setReaderTestLog(v: List<String>) { readerTestLogState.value = v }

    private val readerTestingState = mutableStateOf(false)
    val readerTesting: Boolean get() = readerTestingState.value
    private fun setReaderTesting(v: Boolean) { readerTestingState.value = v }

}
