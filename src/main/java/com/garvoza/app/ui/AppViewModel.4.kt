package com.garvoza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.CardLanguage
import com.garvoza.app.data.ItemOptions
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.scan.CardTextParser
import com.garvoza.app.scan.ParsedCard
import com.garvoza.app.util.AppLog
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /** Zoek direct op de ingevulde velden. */
    fun searchScanFields() {
        val f = scanFields
        // Returns before launching, so blank fields never start a search.
        if (f.isBlank) {
            toast("Vul minstens setcode + nummer of een naam in.")
            return
        }
        viewModelScope.launch {
            scanBusy = true
            try {
                val prev = scanParsed
                val parsed = CardTextParser.fromFields(f.setCode, f.number, f.name).let {
                    // Fields alone carry no OCR text or grading, so the raw text and grading come
                    // from the previous parse; otherwise a manual search would drop them.
                    it.copy(rawText = prev?.rawText ?: "").let { p ->
                        if (prev?.graded == true)
                            p.copy(graded = true, grader = prev.grader, grade = prev.grade) else p
                    }
                }
                scanParsed = parsed
                runScanSearch(parsed)
            } catch (e: Exception) {
                AppLog.error("Zoeken mislukt", e)
                toast("Zoeken mislukt: ${e.message ?: "onbekende fout"}")
                // Marked as searched even on failure, so the screen leaves its pre-search state.
                scanSearched = true
            } finally {
                // Runs on success and failure alike, so busy and status never stay set.
                scanBusy = false
                scanStatus = null
            }
        }
    }

    private suspend fun runScanSearch(parsed: ParsedCard) {
        scanStatus = "Kaart zoeken…"
        scanCandidates = searchCandidates(parsed)
        scanSearched = true
    }

    fun resetScan() { scanPhotoPath = null; scanFields = SearchFields(); scanParsed = null; scanCandidates = emptyList(); scanSearched = false; scanStatus = null }

    // ---------- Instellingen ----------
    /** Standaardopties voor een nieuwe kaart (vanuit instellingen + geparseerde kaart). */
    fun defaultOptions() = ItemOptions(
        condition = settings.defaultCondition,
        language = if (cardLanguage == CardLanguage.EN) settings.defaultLanguage else cardLanguage.cardmarket,
        quantity = settings.defaultQuantity.coerceAtLeast(1),
        graded = scanParsed?.graded == true,
        grader = scanParsed?.grader ?: if (scanParsed?.graded == true) "PSA" else null,
        grade = scanParsed?.grade,
        firstEdition = scanParsed?.firstEdition == true,
    )

    /**
     * Voegt Japanse kaartnamen toe in Asian-modus. Twee strategieën:
     *  1. zet elke herkende naam om naar de bekende Japanse naam;
     *  2. als dat niets oplevert, zoek Japanse soortnamen in de ruwe tekst en de herkende namen.
     */
    private fun enrichAsian(p: ParsedCard): ParsedCard {
        if (!cardLanguage.asianCodes) return p
        val viaEn = p.names.mapNotNull { TcgdexClient.japaneseNameFor(it) }
        val fromText = if (viaEn.isEmpty())
            // Falls back to scanning the text only when no name could be converted.
            TcgdexClient.japaneseSpeciesIn(p.rawText + "\n" + p.names.joinToString("\n"))
        else emptyList()
        // Drops duplicates and names already present; Japanese names go in front so they come
        // first.
        val jp = (viaEn + fromText).distinct().filter { it !in p.names }
        return if (jp.isEmpty()) p else p.copy(names = jp + p.names)
    }

}
