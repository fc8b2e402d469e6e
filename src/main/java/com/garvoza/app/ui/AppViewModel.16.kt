package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.ItemOptions
import com.garvoza.app.data.LabelSize
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.util.AppLog
import com.garvoza.app.util.FicheroPrinter
import com.garvoza.app.util.Stickers
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = InventoryRepository(application)

    val items: StateFlow<List<InventoryItem>> = repo.items

    // ── Labels ────────────────────────────────────────────────────────────────

    /**
     * Render labels for [items] and send them to the Fichero printer.
     *
     * @param perCopy print one label per unit; otherwise one label per card.
     * @param onlyNew skip cards that are already fully labelled.
     */
    fun printFichero(items: List<InventoryItem>, perCopy: Boolean, onlyNew: Boolean) {
        // A non-null printStatus means a print job is still running, so a second tap is ignored
        // until the finally block clears it.
        if (printStatus != null || items.isEmpty()) return
        if (onlyNew && items.all { it.labelsMissing == 0 }) {
            toast("Alle exemplaren hebben al een label.")
            return
        }

        // Settings are read once so the whole job uses the same values even if they change while
        // printing.
        val s = settings
        // Fall back to 14x30 when the chosen size is not a Fichero size.
        val labelSize = s.labelSize.takeIf { it.fichero } ?: LabelSize.F14x30

        viewModelScope.launch {
            val printer = FicheroPrinter(getApplication())
            try {
                printStatus = "Labels voorbereiden…"
                // Render off the main thread.
                val rasters = withContext(Dispatchers.Default) {
                    // With onlyNew, only cards still missing labels are rendered. flatMap joins
                    // every card's rasters into one list, so rasters.size counts labels, not
                    // cards. With perCopy, a quantity of 0 still gives one label.
                    items.filter { !onlyNew || it.labelsMissing > 0 }.flatMap { item ->
                        val qr = Stickers.renderFicherQr(
                            id = item.id,
                            name = item.name,
                            number = item.labelCode,
                            copies = if (perCopy) item.quantity.coerceAtLeast(1) else 1,
                            size = labelSize,
                            style = s.labelStyle,
                            price = item.stickerPrice(s.markupPercent),
                            code = item.sticker.takeIf { s.labelStyle.showsCode },
                        )
                        Stickers.renderLabel(qr, labelSize)
                    }
                }
                // A blank saved address is passed as null. Progress messages from the printer go
                // straight into printStatus.
                val address = printer.connect(s.ficheroAddress.takeIf { it.isNotBlank() }) {
                    printStatus = it
                }
                // The connected address is compared with the current settings, not the snapshot,
                // so the address is stored only when it differs.
                if (address != settings.ficheroAddress) {
                    updateSettings(settings.copy(ficheroAddress = address))
                }
                printer.printLabels(rasters, s.ficheroDensity) {
                    printStatus = it
                }
                // This is quiet because the toast below already reports the result.
                markLabelsPrinted(items, printed = true, quiet = true)
                toast(if (rasters.size == 1) "Label geprint." else "${rasters.size} labels geprint.")
            } catch (e: Exception) {
                AppLog.error("Fichero printen mislukt", e)
                toast("Printen mislukt: ${e.message ?: "onbekende fout"}")
            } finally {
                // This runs on success and on failure, so the printer is always closed and the
                // busy guard is released.
                printer.close()
                printStatus = null
            }
        }
    }

    /**
     * Mark labels as printed: [printed] stamps the print time and snapshots the
     * quantity and, when the style shows them, the price and code;
     * printed = false clears the marker (undo).
     */
    fun markLabelsPrinted(items: List<InventoryItem>, printed: Boolean, quiet: Boolean = false) {
        if (items.isEmpty()) return
        // One timestamp is used for the whole batch, so all these cards share the same print time.
        val now = System.currentTimeMillis()
        // Settings are read before launching, so the snapshot uses the values from the moment of
        // the call.
        val markup = settings.markupPercent
        // Price is snapshotted only when the chosen style actually shows a price.
        val style = settings.labelStyle
        viewModelScope.launch {
            repo.update(items.map { it.id }.toSet()) { item ->
                if (printed) {
                    // Stamp the print time and snapshot the quantity, price and
                    // code (null when the style doesn't show them).
                    item.copy(
                        labelsPrinted = now,
                        labelPrice = if (style.showsPrice) item.stickerPrice(markup) else null,
                        labelStyleAtPrint = if (style.showsCode) item.labelCode.trim() else null,
                        labelQuantityAtPrint = item.quantity,
                    )
                } else {
                    // Undo: clear all the print bookkeeping.
                    item.copy(
                        labelsPrinted = null,
                        labelPrice = null,
                        labelStyleAtPrint = null,
                        labelQuantityAtPrint = null,
                    )
                }
            }
            if (!quiet) {
                toast(
                    if (printed) {
                        if (items.size == 1) "Gemarkeerd als geprint." else "${items.size} kaarten gemarkeerd als geprint."
                    } else {
                        "Gemarkeerd als niet geprint."
                    },
                )
            }
        }
    }

    // ── Fair ──────────────────────────────────────────────────────────────────

    /** Start "beurs-modus": verkopen vanaf nu tellen mee in het beursoverzicht. */
    fun startFair() {
        // Calling this again replaces the start time, so earlier sales drop out of the fair
        // overview.
        updateSettings(settings.copy(fairStartedAt = System.currentTimeMillis()))
        toast("Beurs gestart. Verkopen vanaf nu tellen mee in het beursoverzicht.")
    }

    /** Remove one recorded sale. */
    fun deleteSale(id: String) {
        // Skip while changes are blocked.
        if (blockedNow()) return
        viewModelScope.launch { repo.deleteSale(id) }
    }

    // ── QR scanning ───────────────────────────────────────────────────────────

    /**
     * Resolve a scanned sticker QR to an inventory item id, or null (with a
     * toast) when it is not a sticker of this app or the card is gone.
     */
    fun itemIdFromQr(raw: String?): String? {
        // This returns null both when nothing was scanned and when the text is not one of this
        // app's stickers.
        val id = Stickers.parseQr(raw)
        if (id == null) {
            // No toast when nothing was scanned.
            if (raw != null) toast("Deze QR-code is geen sticker van deze app.")
            return null
        }
        // A valid sticker can still point to a card that has since been deleted.
        if (repo.get(id) == null) {
            toast("Deze kaart staat niet (meer) in je inventaris.")
            return null
        }
        return id
    }

    fun message(text: String) = toast(text)

    // ── Preview ───────────────────────────────────────────────────────────────

    var preview: PreviewState? by mutableStateOf(null)
        private set

    /**
     * Open the preview for a card entered by hand from the scan fields. Without
     * a typed name, the first species found in the scanned text is used; if
     * there is none, the user has to name the card.
     */
    fun openManualPreview() {
        val f = scanFields
        val name = f.name.trim().ifBlank {
            TcgdexClient.englishSpeciesIn(scanParsed?.rawText ?: "").firstOrNull() ?: ""
        }
        if (name.isBlank()) {
            toast("Vul eerst de naam van de kaart in (bijv. Rayquaza).")
            return
        }
        // For example, "123/198" gives number "123" and printed "198". Without a '/', printed is
        // null.
        val number = f.number.substringBefore('/').trim()
        val printed = f.number.substringAfter('/', "").trim().takeIf { it.isNotBlank() }
        // The random id keeps each hand-entered card distinct from the others and from looked-up
        // cards.
        val candidate = CardCandidate(
            "manual:${UUID.randomUUID()}",
            name,
            number,
            f.setCode.trim().ifBlank { "Onbekende set" },
            f.setCode.trim().uppercase().takeIf { it.isNotBlank() },
            printed,
            null,
            null,
            null,
            null,
            null,
            null,
        )
        AppLog.info("Handmatig toevoegen: $name ${candidate.codeLabel}")
        openPreview(candidate, photoPath = scanPhotoPath, fromScan = true)
    }

    fun openPreview(candidate: CardCandidate, photoPath: String?, fromScan: Boolean) {
        // A scan starts from defaultOptions(); otherwise start from the default
        // condition, language and quantity in the settings.
        val options = if (fromScan) defaultOptions() else ItemOptions(
            condition = settings.defaultCondition,
            language = settings.defaultLanguage,
            quantity = settings.defaultQuantity.coerceAtLeast(1),
        )
        // This replaces any preview that is already open.
        preview = PreviewState(candidate = candidate, options = options, photoUri = photoPath, fromScan = fromScan)
        loadPreview()
    }

    fun setPreviewOptions(options: ItemOptions, reload: Boolean = true) {
        // When no preview is open, preview stays null.
        preview = preview?.copy(options = options)
        if (reload) loadPreview()
    }

}
