package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.BasketLine
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.Sale
import com.garvoza.app.data.SettingsStore
import com.garvoza.app.data.cents
import com.garvoza.app.net.ServerClient
import com.garvoza.app.util.euro
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    internal val repo: InventoryRepository = InventoryRepository.get(app)
    private val settingsStore = SettingsStore.get(app)
    val server = ServerClient

    // ── Voorraad-batch (winkelwagen) ──────────────────────────────
    /** Bewaarde kaarten die je samen verkoopt, met schermherstart mee. */
    var basket: List<BasketLine> by mutableStateOf(
        BasketLine.listFromJson(settingsStore.getString("basket", "[]")))
        private set

    var printStatus by mutableStateOf("")
        private set

    // ── Admin ─────────────────────────────────────────────────
    /** Het paneel is geopend: de hoogste melding is hiermee gezien. */
    fun adminOpened() {
        // Keep the previous cursor before moving it, so adminSeenBefore still holds the value from
        // the last time the panel was opened.
        adminSeenBefore = adminSeenId
        adminOverview?.lastReportId?.let { seen ->
            if (seen <= adminSeenId) return
            adminSeenId = seen
            server.setAdminSeenReportId(seen)
            // De notificatie-cursor gaat minstens tot deze melding.
            server.adminNotifiedReportId = maxOf(server.adminNotifiedReportId, seen)
        }
    }

    fun openAdminReport(id: Long) {
        viewModelScope.launch {
            try {
                adminReport = server.adminReport(id)
            } catch (e: Exception) { toast("Melding ophalen mislukt: ${e.message}") }
        }
    }

    /** Sluit het mededelingen-scherm. */
    fun closeAdminReport() {
        adminReport = null
    }

    /** Deelt de gevonden prijzen met de server; alleen met een account. */
    private fun sharePrice(idProduct: Long?, r: LiveResult, condition: String, language: String, firstEdition: Boolean, grade: String) {
        if (idProduct == null || server.account == null) return
        viewModelScope.launch {
            // A price country of "any" is sent as null. The middle value averages the first three
            // listing prices, e.g. 10, 12 and 14 give 12.0, and is null without listings. With no
            // listings, otherSlabs are sent instead.
            server.sharePrice(
                idProduct, settings.priceCountry.takeUnless { it == "any" }, language, condition,
                firstEdition, grade, r.lowest,
                r.listings.take(3).map { it.price }.takeIf { it.isNotEmpty() }?.average(),
                r.listings.size, r.scope, r.listings.ifEmpty { r.otherSlabs },
            )
        }
    }

    // ── Verkoop / voorraad ────────────────────────────────────
    fun recordSale(itemId: String, quantity: Int, price: Double) {
        if (blockedNow()) return
        viewModelScope.launch {
            val item = repo.get(itemId) ?: return@launch
            // Clamped to 1..stock, and stock 0 is treated as 1.
            repo.recordSale(item, quantity.coerceIn(1, item.quantity.coerceAtLeast(1)),
                price, item.stickerPrice(settings.markupPercent))
            toast("Verkocht: $quantity× ${item.name} voor ${euro(price * quantity)}")
        }
    }

    // ── Voorraad-batch ────────────────────────────────────────

    private fun saveBasket(lines: List<BasketLine>) {
        // State and stored JSON are written together, so the batch survives a restart.
        basket = lines
        settingsStore.putString("basket", BasketLine.listToJson(lines))
    }

    /** Leg een voorraadkaart in de bewaarde batch ([quantity] erbij). */
    fun addToBasket(itemId: String, quantity: Int = 1) {
        val item = repo.get(itemId)
        if (item == null) { toast("Deze kaart staat niet (meer) in je inventaris."); return }
        // This also keeps the range 1..item.quantity below non-empty, which coerceIn requires.
        if (item.quantity <= 0) { toast("${item.name} is uitverkocht."); return }
        val existing = basket.firstOrNull { it.itemId == itemId }
        // Adds to any existing line, then caps at stock; with 2 in the batch, adding 3 and 4 in
        // stock gives 4.
        val qty = ((existing?.quantity ?: 0) + quantity).coerceIn(1, item.quantity)
        val updated = if (existing == null)
            basket + BasketLine(itemId, qty)
        else
            basket.map { if (it.itemId == itemId) it.copy(quantity = qty) else it }
        saveBasket(updated)
        toast("In de batch: ${item.name} ($qty×) · ${updated.sumOf { it.quantity }} kaarten · ${euro(basketListTotal(updated))}")
    }

    /** Pas de hoeveelheid en verkoopprijs van een batch-regel aan.
     *  [price] null = de stickerprijs. */
    fun setBasketLine(itemId: String, quantity: Int, price: Double?) {
        saveBasket(basket.map {
            // Quantity is at least 1 but is not capped at stock here.
            if (it.itemId == itemId) it.copy(quantity = quantity.coerceAtLeast(1), price = price) else it
        })
    }

    fun removeFromBasket(itemId: String) { saveBasket(basket.filterNot { it.itemId == itemId }) }

    fun clearBasket() { saveBasket(emptyList()) }

    /**
     * A set price wins over the sticker price. The result is null once the item is gone from the
     * inventory.
     */
    fun basketUnitPrice(line: BasketLine): Double? =
        line.price ?: repo.get(line.itemId)?.stickerPrice(settings.markupPercent)
    fun basketListTotal(lines: List<BasketLine> = basket): Double =
        lines.sumOf { (basketUnitPrice(it) ?: 0.0) * it.quantity }.cents()

    /**
     * Verkoopt de batch-regels waarvan de kaart nog in de inventaris staat,
     * voor het afgesproken totaal.
     */
    fun checkoutBasket(agreedTotal: Double) {
        if (blockedNow()) return
        // Lines whose card has left the inventory are skipped, but they stay in the batch.
        val lines = basket.filter { repo.get(it.itemId) != null }
        if (lines.isEmpty()) { toast("De batch is leeg."); return }
        viewModelScope.launch {
            checkoutBasketCoroutine(lines, agreedTotal, this@AppViewModel)
        }
    }

    fun undoSale(sale: Sale) {
        if (blockedNow()) return
        viewModelScope.launch {
            repo.undoSale(sale)
            toast("Verkoop ongedaan gemaakt: ${sale.quantity}× ${sale.name} terug in voorraad.")
        }
    }

    /** Demo-kaart voor het label-bewerkscherm. */
    fun sampleLabelItem() = InventoryItem(
        cardName = "Charizard ex", setName = "151", setPrefix = "MEW", cardNumber = "006/165",
        cardCondition = "NM", language = "English", quantity = 1,
        buyPrice = 12.50, labelCode = settings.lastLabelCode.ifBlank { "114" },
    )

}
