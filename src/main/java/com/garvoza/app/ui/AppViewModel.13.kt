package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.net.Access
import com.garvoza.app.net.Account
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.net.EbayReader
import com.garvoza.app.net.ServerClient
import com.garvoza.app.util.AppLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repo: InventoryRepository
    private val reader: CardmarketReader
    val server: ServerClient

    private var ebayJob: Job? = null

    var account by mutableStateOf<Account?>(null)
        private set
    var syncStatus by mutableStateOf<String?>(null)
        private set
    var access by mutableStateOf<Access?>(null)
        private set

    /** Toont de melding en geeft true terug als de toegang geblokkeerd is. */
    private fun blockedNow(): Boolean {
        val current = access ?: return false
        if (!current.blocked) return false
        toast(current.message)
        return true
    }

    var syncing by mutableStateOf(false)
        private set
    var lastSyncAt by mutableStateOf(0L)
        private set

    /** Bezig met versturen. */
    var reportSending by mutableStateOf(false)
        private set

    // Appupdate

    /** Is er een nieuwere app op de server? Gevuld door checkForUpdate. */
    var update by mutableStateOf<AppUpdate?>(null)
        private set

    // Welkomststappen

    /** Welke welkomststap nu getoond wordt. */
    var onboardingStep by mutableStateOf(0)
        private set

    /** Prijzen zoeken op eBay. */
    fun loadEbay(
        key: String,
        name: String,
        number: String,
        setName: String?,
        graded: Boolean,
        grader: String?,
        grade: String?,
        firstEdition: Boolean,
        itemId: String?,
        language: String?,
        setCode: String?,
    ) {
        // Cancel any running search first, so that an older, slower result cannot overwrite the
        // state of a newer search.
        ebayJob?.cancel()
        // An empty site list in the settings falls back to all of EbayReader.SITES.
        val sites = settings.ebaySites.ifEmpty { EbayReader.SITES }
        ebay = EbayState(key, true, "eBay lezen…")
        ebayJob = viewModelScope.launch {
            try {
                // The search counts as graded only when a non-blank grade is given. The callback
                // shows each progress message in the current state.
                val result = ebayReader.soldListings(
                    name, number, setName, graded && !grade.isNullOrBlank(), grader, grade, firstEdition,
                    sites, language, setCode,
                ) { msg -> ebay = ebay?.copy(message = msg) }
                ebay = EbayState(key, result = result)
                // Mediaanprijs bij het voorraaditem bewaren.
                if (itemId != null && result.median != null) {
                    // The median is stored only for a known item with at least one price.
                    // soldCount is the number of sales found.
                    repo.update(setOf(itemId)) {
                        it.copy(
                            median = result.median,
                            soldCount = result.sales.size,
                            priceUpdatedAt = System.currentTimeMillis(),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation, so a search cancelled by a newer one is not shown as an
                // error by the catch below.
                throw e
            } catch (e: Exception) {
                ebay = EbayState(key, error = e.message ?: "Mislukt")
            }
        }
    }

    /** Opent de inlogpagina van eBay voor de gegeven site. */
    fun openEbayLogin(site: String) {
        previewUrl = EbayReader.signInUrl(site)
    }

    // ── Foutmeldingen ───────────────────────────────

    fun getCanSendReport(): Boolean = server.reportServer() != null

    /** Het verzonden pakket, ook gebruikt voor weergave. */
    private fun reportJson(message: String, contact: String): JSONObject = JSONObject()
        .put("message", message.trim())
        .put("contact", contact.trim())
        .put("app", AppLog.version)
        .put("device", AppLog.device())
        .put("scanLanguage", settings.scanLanguage)
        .put("lastScan", scanParsed?.let { p ->
            JSONObject()
                .put("setCode", p.setCode)
                .put("number", p.number)
                .put("total", p.total)
                .put("names", JSONArray(p.names))
                .put("graded", p.graded)
                .put("text", p.rawText.take(4_000))
        } ?: JSONObject.NULL)
        .put("candidates", JSONArray(scanCandidates.take(5).map { "${it.id} ${it.name} ${it.codeLabel}" }))
        .put("log", AppLog.text().takeLast(60_000))

    /** De foutmelding als tekst, om te delen. */
    fun reportText(message: String, contact: String): String {
        val report = reportJson(message, contact)
        return buildString {
            appendLine("Foutmelding TCG Vendor Tool")
            appendLine(report.optString("device"))
            if (contact.isNotBlank()) appendLine("Van: ${contact.trim()}")
            appendLine()
            appendLine(message.trim().ifBlank { "(geen omschrijving)" })
            // lastScan is JSONObject.NULL when no scan was parsed, so optJSONObject returns null
            // and the section is skipped.
            report.optJSONObject("lastScan")?.let { appendLine(); appendLine("Laatste scan: $it") }
            appendLine()
            appendLine("── Logboek ──")
            // The shared text keeps only the last 30,000 log characters. The sent JSON keeps the
            // last 60,000.
            append(AppLog.text().takeLast(30_000))
        }
    }

    /** Verstuurt de foutmelding naar de server. */
    fun sendReport(message: String, contact: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            reportSending = true
            try {
                AppLog.info("Foutmelding versturen")
                val id = server.sendReport(reportJson(message, contact))
                // A non-blank id is added to the message, for example "Melding verstuurd (nr. 42).
                // Bedankt!".
                toast("Melding verstuurd${id.takeIf { it.isNotBlank() }?.let { " (nr. $it)" } ?: ""}. Bedankt!")
                onDone(true)
            } catch (e: Exception) {
                AppLog.error("Foutmelding versturen mislukt", e)
                toast("Versturen mislukt: ${e.message ?: "onbekende fout"}. Gebruik Delen.")
                onDone(false)
            } finally {
                // Reset in finally, so the sending flag clears after both success and failure.
                reportSending = false
            }
        }
    }

    // ── Appupdate ────────────────────────────────────

    /** Vraagt de server of er een nieuwere app is. */
    fun checkForUpdate() {
        // Without a report server there is nothing to ask, so no check is started.
        val base = server.reportServer() ?: return
        viewModelScope.launch {
            runUpdateCheck(base, this@AppViewModel)
        }
    }

    fun dismissUpdate() {
        update = null
    }

    // ── Welkomststappen ─────────────────────

    val needsOnboarding: Boolean get() = account == null || !settings.onboardingDone

    fun onboardingNext() {
        // Steps run 0, 1, 2. Next on step 2 finishes instead of going on to step 3.
        if (onboardingStep >= 2) finishOnboarding() else onboardingStep++
    }

    fun finishOnboarding() {
        // needsOnboarding stays true while account is null, even after this flag is set.
        updateSettings(settings.copy(onboardingDone = true))
        AppLog.info("Welkomststappen afgerond")
    }

}
