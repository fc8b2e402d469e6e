package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.PurchaseLine
import com.garvoza.app.data.PurchaseOrder
import com.garvoza.app.data.PurchaseOrderRepository
import com.garvoza.app.net.CardmarketLinks
import com.garvoza.app.util.euro
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {
    internal val repo = InventoryRepository(application)
    internal val orderRepo = PurchaseOrderRepository(application)

    var pickerRequest by mutableStateOf<PickerRequest?>(null)
        internal set

    /**
     * Only the name forms the query. setName has no effect.
     */
    internal fun pickerQuery(name: String, setName: String?): String = name

    fun openPickerForItem(id: String) {
        val item = repo.get(id) ?: return
        pickerRequest = PickerRequest(pickerQuery(item.name, item.setName), PickerTarget.ForItem(id))
    }

    fun dismissPicker() {
        pickerRequest = null
    }

    /** Koppelt de gekozen Cardmarket-productlink aan het doel van de picker. */
    fun onCardmarketPicked(url: String) {
        val request = pickerRequest ?: return
        // The request is cleared before the link is validated, so an unusable link still closes
        // the picker and is dropped without a message.
        pickerRequest = null
        // Only links that parse as a Cardmarket product page are kept. Anything else returns
        // silently.
        val clean = CardmarketLinks.productUrlOrNull(url) ?: return
        viewModelScope.launch {
            when (val target = request.target) {
                is PickerTarget.ForPreview -> openPreview(
                    query = target.query, scope = "Local", fromScan = false,
                    directUrl = clean, directSet = target.expectedSet, directNumber = target.expectedNumber,
                )
                is PickerTarget.ForItem -> {
                    repo.setLink(target.id, clean)
                    repo.save(target.id)
                    toast("Cardmarket-link opgeslagen.")
                    refreshPrice(target.id)
                }
            }
        }
    }

    fun newOrder(name: String): String {
        val label = name.trim().ifBlank {
            "Inkoop " + SimpleDateFormat("d MMM HH:mm", Locale("nl", "NL")).format(Date())
        }
        val order = PurchaseOrder(name = label, buyPercent = settings.buyPercent)
        // The id is created locally, so it can be returned and made active without waiting for the
        // save.
        viewModelScope.launch { orderRepo.save(order) }
        setActiveOrder(order.id)
        return order.id
    }

    fun setOrderPercent(id: String, percent: Double) {
        // Clamped to 0–100, so 120 is stored as 100.
        updateOrder(id) { it.copy(buyPercent = percent.coerceIn(0.0, 100.0)) }
    }
    
    fun renameOrder(id: String, name: String) =
        updateOrder(id) { it.copy(name = name.trim().ifBlank { it.name }) }

    fun removeOrderLine(orderId: String, lineId: String) {
        updateOrder(orderId) { o -> o.copy(lines = o.lines.filter { it.id != lineId }) }
    }

    fun setOrderLine(
        orderId: String,
        lineId: String,
        quantity: Int,
        value: Double?,
        ownPrice: Double? = null,
        askingPrice: Double? = null,
    ) {
        updateOrder(orderId) { o ->
            o.copy(lines = o.lines.map { line ->
                val newOwn = ownPrice?.takeIf { it >= 0.0 }
                // An own price of zero is allowed, but an asking price must be positive. Negative
                // or zero inputs become null.
                val newAsk = askingPrice?.takeIf { it > 0.0 }
                when {
                    line.id != lineId -> line
                    // When the value is unchanged the line keeps its existing price label. Only a
                    // changed value relabels it as self-entered, or removes the label when the
                    // value is cleared.
                    value == line.value -> line.copy(quantity = quantity.coerceAtLeast(1), ownPrice = newOwn, askingPrice = newAsk)
                    else -> line.copy(
                        quantity = quantity.coerceAtLeast(1),
                        ownPrice = newOwn,
                        askingPrice = newAsk,
                        value = value,
                        priceLabel = if (value != null) "Zelf ingevuld" else null,
                    )
                }
            })
        }
    }

    fun deleteOrder(id: String) {
        // The active selection is cleared first so it never points at a deleted order.
        if (activeOrderId == id) setActiveOrder(null)
        viewModelScope.launch { orderRepo.delete(id) }
    }

    private fun updateOrder(id: String, transform: (PurchaseOrder) -> PurchaseOrder) {
        viewModelScope.launch { orderRepo.update(id, transform) }
    }

    /**
     * Pakt de actueel doorzochte kaart op bij de open inkooporder.
     * Eigen prijs en vraagprijs zijn optioneel.
     */
    fun addPreviewToOrder(quantity: Int, ownPrice: Double? = null, askingPrice: Double? = null) {
        val p = preview ?: return
        val order = activeOrder ?: run { toast("Geen open inkooporder."); return }
        // "ALL" is only a search filter. A line needs one concrete condition.
        if (p.options.condition == "ALL") {
            toast("Kies eerst een staat (NM, LP…): een kaart zonder staat kan niet in een " +
                "inkooporder. 'Alle staten' is alleen om te zoeken.")
            return
        }
        val c = p.candidate
        val o = p.options
        val r = p.result
        // The first matching branch wins, so a condition estimate outranks the outlier fallback,
        // which outranks the lowest offer.
        val source = when {
            r == null -> c.trendPrice?.let { "Trend (kaartdatabase)" }
            r.conditionEstimate != null -> "Geschat in ${o.condition}"
            r.outlier -> "Trend/gemiddelde (laagste was een uitschieter)"
            r.lowest != null -> "Laagste in ${r.lowestLocation ?: r.scope} (${o.condition}+, ${o.language})"
            r.estimate != null -> "Schatting slab (${o.grader} ${o.grade})"
            r.page.trend != null -> "Trend Cardmarket"
            else -> null
        }
        // Trend-only prices do not count as a live offer, even when a result exists.
        val hasLiveOffer = r != null &&
            (r.lowest != null || r.conditionEstimate != null || r.estimate != null)
        val line = PurchaseLine(
            candidateId = c.id,
            name = c.name,
            setName = c.setName,
            setCode = c.setCode,
            numberLabel = c.numberLabel,
            imageUrl = c.imageLarge ?: c.imageSmall ?: r?.page?.imageUrl,
            photoPath = p.photoPath,
            cardmarketUrl = p.cmUrl,
            cardmarketRedirectUrl = c.cardmarketRedirectUrl,
            idProduct = r?.page?.idProduct ?: c.idProduct,
            condition = o.condition,
            language = o.language,
            graded = o.graded,
            grader = if (o.graded) o.grader else null,
            grade = if (o.graded) o.grade else null,
            firstEdition = o.firstEdition,
            reverseHolo = o.reverseHolo,
            quantity = quantity.coerceAtLeast(1),
            ownPrice = ownPrice?.takeIf { it >= 0.0 },
            askingPrice = askingPrice?.takeIf { it > 0.0 },
            value = r?.value ?: c.trendPrice,
            priceLabel = source,
            liveCondition = hasLiveOffer,
            trend = r?.trend ?: c.trendPrice,
            verified = p.verified,
        )
        viewModelScope.launch {
            orderRepo.update(order.id) { it.copy(lines = it.lines + line) }
            shareFoundCard(c, p.cmUrl ?: c.cardmarketRedirectUrl, line.imageUrl)
            // The order is read again after the update so the toast counts include the new line.
            val now = orderRepo.get(order.id)
            toast("${c.name} in '${order.name}' (${now?.cards ?: "?"} kaarten · " +
                "${euro(now?.totalValue)}).")
            closeCardPreview()
            if (p.fromScan) resetScan()
        }
    }

    /**
     * Sluit een open inkooporder met regels af.
     */
    fun finishOrder(id: String) {
        if (blockedNow()) return
        // This is a snapshot taken before markDone, so the toasts report the lines and totals as
        // they were at closing.
        val order = orderRepo.get(id) ?: return
        // Orders that are already closed or have no lines are ignored.
        if (order.done || order.lines.isEmpty()) return
        viewModelScope.launch {
            orderRepo.markDone(id)
            val target = currentLoadTarget()
            // Without a load target the order is just closed and nothing is queued.
            if (target == null) {
                if (activeOrderId == id) setActiveOrder(null)
                toast("Inkooporder '${order.name}' gesloten (${order.cards} kaarten, " +
                    "${euro(order.totalBought)}). Voeg hem koppelen aan een burst om op " +
                    "Cardmarket te zetten.")
                return@launch
            }
            val queued = queueOrderLines(
                lines = order.lines,
                targetId = target.id,
                publish = settings.publishOnLoad && target.settingsPublish(),
                headerImage = target.headerImage,
            )
            if (activeOrderId == id) setActiveOrder(null)
            toast("Inkooporder '${order.name}': ${order.cards} kaarten (" +
                "${euro(order.totalBought)}) ingekocht — $queued geladen in " +
                "'${target.name}'.")
        }
    }
}
