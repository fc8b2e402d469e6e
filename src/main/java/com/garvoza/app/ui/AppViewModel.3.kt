package com.garvoza.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.scan.CardTextParser
import com.garvoza.app.scan.ParsedCard
import com.garvoza.app.scan.TextRecognizerHelper
import com.garvoza.app.util.AppLog
import java.io.File
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ---------- scan fase 1: foto + tekst herkennen ----------

    /**
     * Volledige pijplijn vanaf een vastgelegde foto-file:
     * 1. OCR op het beeld (raw + band).
     * 2. Parse tot een gestructureerde kaart.
     * 3. Velden vullen en zoeken via runScanSearch.
     */
    private fun processPhoto(file: File) {
        viewModelScope.launch {
            // Earlier results are reset before OCR, so a previous scan's candidates are never
            // shown with the new photo.
            scanPhotoPath = file.absolutePath
            scanCandidates = emptyList()
            scanSearched = false
            scanBusy = true
            scanStatus = "Tekst herkennen…"
            try {
                val lang = cardLanguage
                val japanese = lang.asianCodes
                val ocr = TextRecognizerHelper.recognize(
                    getApplication(),
                    Uri.fromFile(file),
                    lang.japaneseOcr,
                )
                var parsed = CardTextParser.parse(ocr.text, species, japanese)
                val bandParsed = if (ocr.bandText.isNotBlank())
                    CardTextParser.parse(ocr.bandText, species, japanese) else null

                // Niet bij graded slabs: nummer en totaal uit de band-OCR gaan
                // voor; de set-code uit de band alleen als die een cijfer bevat
                // of de volledige parse zelf geen set-code heeft.
                if (bandParsed != null && !parsed.graded) {
                    // The total comes from the band only when the band also gave a number, so
                    // number and total always come from the same OCR text. A band set code without
                    // a digit is used only as a last resort.
                    parsed = parsed.copy(
                        number = bandParsed.number ?: parsed.number,
                        total = if (bandParsed.number != null) bandParsed.total else parsed.total,
                        setCode = (bandParsed.setCode?.takeIf { it.any(Char::isDigit) } ?: parsed.setCode)
                            ?: bandParsed.setCode,
                        rawText = parsed.rawText + "\n" + ocr.bandText,
                    )
                }

                // Geen set-code en geen JP: de set-hints matchen tegen de set-cache.
                if (parsed.setCode == null && !japanese) {
                    val matchedName = matchSetName(parsed.setHints)
                    // This stays null when there are no hints or no set scores above 0.
                    parsed = parsed.copy(setCode = matchedName)
                }

                scanParsed = parsed
                AppLog.info(
                    "Scan (${lang.code}): code=${parsed.setCode} nr=${parsed.number}/${parsed.total} " +
                        "naam=${parsed.names.firstOrNull()} slab=${parsed.graded}",
                )

                // Velden vullen voor handmatige inspectie/correctie.
                scanFields = SearchFields(
                    set = parsed.setCode.orEmpty(),
                    number = parsed.number?.let { n -> parsed.total?.let { t -> "$n/$t" } ?: n }.orEmpty(),
                    name = (if (japanese) TcgdexClient.englishSpeciesIn(parsed.rawText).firstOrNull() else null)
                        ?: parsed.names.firstOrNull().orEmpty(),
                )

                // Bij JP ook zoeken als er een Engelse soortnaam in de tekst herkend is.
                val canTryNameOnly = japanese &&
                    TcgdexClient.englishSpeciesIn(parsed.rawText).isNotEmpty()
                if (!parsed.isEmpty || canTryNameOnly) {
                    runScanSearch(parsed)
                } else {
                    scanStatus = null
                    toast("Geen tekst herkend. Vul setcode en nummer zelf in.")
                }
            } catch (e: Exception) {
                AppLog.error("Herkennen mislukt", e)
                toast("Herkennen mislukt: ${e.message ?: "onbekende fout"}")
            } finally {
                // This runs on both success and failure, so the busy flag is always cleared.
                scanBusy = false
                scanStatus = null
            }
        }
    }

    /**
     * Zoek de best passende set-naam bij de set-hints in de set-cache (die zo
     * nodig eerst geladen wordt). Returnt null als geen set matcht.
     */
    private suspend fun matchSetName(hints: List<String>): String? {
        /**
         * Beste score over alle hints: 1000 = exact, 500 + lengte als de hint de
         * setnaam bevat, 300 - lengte als de setnaam de hint bevat. 0 = geen match.
         */
        fun score(set: TcgdexClient.SetInfo): Int {
            val set_n = set.name
            return hints.maxOfOrNull { candidate ->
                when {
                    candidate.equals(set_n, ignoreCase = true) -> 1000
                    // A hint containing the whole set name scores 500 + name length, so the
                    // longest contained name wins (e.g. a 16-character name scores 516). Names
                    // under 3 characters are skipped to avoid chance matches.
                    set_n.length >= 3 && candidate.contains(set_n, ignoreCase = true) -> set_n.length + 500
                    // A set name containing a hint of at least 5 characters scores 300 - name
                    // length, so the shortest such name wins. This always ranks below the previous
                    // case.
                    candidate.length >= 5 && set_n.contains(candidate, ignoreCase = true) -> 300 - set_n.length
                    else -> 0
                }
            } ?: 0
        }

        if (hints.isEmpty()) return null
        // If loading fails, the list stays empty and null is returned. The next call tries loading
        // again.
        if (sets.isEmpty()) sets = runCatching { TcgdexClient.allSets(dbLanguage) }.getOrDefault(emptyList())
        val haystack = sets
        return haystack
            .map { it to score(it) }
            .filter { it.second > 0 }
            .maxByOrNull { it.second }
            ?.first?.name
    }

}
