package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.PurchaseOrder
import com.garvoza.app.data.SettingsStore
import com.garvoza.app.data.cents
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.util.AppLog
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val settingsStore: SettingsStore,
    val orders: StateFlow<List<PurchaseOrder>>,
    activeOrderIdState: MutableState<String?>,
) : AndroidViewModel(application) {
    // Preview flow
    private var previewJob: Job? = null

    fun loadPreview() {
        val p0 = preview ?: return
        // Only one lookup runs at a time, so an older request cannot overwrite the preview after a
        // newer one starts.
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            preview = p0.copy(searching = true, statusText = "Cardmarket-pagina zoeken…", errorText = null)
            try {
                val url0 = p0.cmUrl ?: cardmarketUrlFor(p0.candidate)
                if (url0 == null) {
                    preview = preview?.copy(
                        searching = false,
                        statusText = null,
                        errorText = "Geen Cardmarket-koppeling gevonden. Kies de kaart op Cardmarket.",
                    )
                    setPickerRequest(PickerRequest(p0.candidate.name, PickerTarget.ForPreview))
                    return@launch
                }
                preview = preview?.copy(cmUrl = url0, statusText = "Prijzen ophalen…")
                // Options are read from the current preview, so changes made after the lookup
                // started are used, with p0's as fallback.
                val o = preview?.options ?: p0.options
                var live = livePrices(
                    url0, o.graded, o.grader, o.grade, o.condition, o.language,
                    o.firstEdition, o.reverseHolo,
                )

                // An already verified preview skips the printed-code check. A mismatch triggers a
                // search for the right version before any result is shown.
                if (!p0.verified && !codeMatches(p0.candidate.number, live.page.printedCode)) {
                    val wrong = live.page.printedCode
                    preview = preview?.copy(statusText = "Juiste versie zoeken op Cardmarket…")
                    val fix = findRightVersion(
                        p0.candidate.setName, p0.candidate.name, p0.candidate.number, url0,
                        read = { u -> livePrices(
                            u, o.graded, o.grader, o.grade, o.condition, o.language,
                            o.firstEdition, o.reverseHolo,
                        ) },
                    )
                    if (fix != null) {
                        preview = preview?.copy(cmUrl = fix.first, verified = true)
                        live = fix.second
                    } else {
                        AppLog.info(
                            "Cardmarket-versie klopte niet: $wrong i.p.v. ${p0.candidate.number} (${url0})",
                        )
                        // Clearing cmUrl makes the next load resolve the page again instead of
                        // reusing the wrong one.
                        preview = preview?.copy(
                            searching = false,
                            statusText = null,
                            errorText = "Cardmarket-versie klopte niet ($wrong i.p.v. ${p0.candidate.number}). Kies de juiste versie.",
                            cmUrl = null,
                        )
                        setPickerRequest(PickerRequest(p0.candidate.name, PickerTarget.ForPreview))
                        return@launch
                    }
                }
                preview = preview?.copy(searching = false, statusText = null, result = live)

                // Only prices for an exact condition (not relaxed, not reverse holo) are shared.
                if (!o.reverseHolo && !live.relaxed && o.condition != "ALL") {
                    sharePrice(
                        idProduct = live.page.idProduct ?: p0.candidate.idProduct,
                        r = live,
                        condition = o.condition,
                        language = o.language,
                        firstEdition = o.firstEdition,
                        grade = if (o.graded) listOfNotNull(o.grader, o.grade).joinToString(" ") else null,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate so a superseded lookup stops quietly; the generic
                // Exception branch below would otherwise turn it into an error message.
                throw e
            } catch (e: CardmarketChallengeException) {
                preview = preview?.copy(searching = false, statusText = null)
                // Retry re-enters loadPreview, which starts from the preview as it is then, not
                // from p0.
                setChallengeRequest(ChallengeRequest(e.url, onRetry = { loadPreview() }))
            } catch (e: Exception) {
                preview = preview?.copy(searching = false, statusText = null, errorText = e.message ?: "Prijzen ophalen mislukt.")
            }
        }
    }

    /** Suggested sell price: [value] plus the markup from the settings, rounded up to a half. */
    fun suggestedSellPrice(value: Double?): Double? =
        value?.let { ceil((1 + settings.markupPercent / 100.0) * it * 2) / 2.0 }

    /** Adds the previewed card to the active order. When [perCopy] holds one (purchase, asking)
     *  pair per copy and there is more than one copy, the copies are grouped by asking price;
     *  otherwise all copies are added at [purchasePrice]. [labelCode] is remembered as the
     *  last-used label code. */
    fun addFromPreview(
        quantity: Int,
        purchasePrice: Double?,
        askingPrice: Double?,
        labelCode: String = "",
        perCopy: List<Pair<Double?, Double?>>? = null,
    ) {
        if (blockedNow()) return
        val p = preview ?: return
        val name = labelCode.trim()
        // Settings are written only when the label code changes.
        if (name != settings.lastLabelCode) updateSettings(settings.copy(lastLabelCode = name))
        val c = p.candidate
        val opt = p.options
        // Per-copy prices are used only when there is one pair per copy and more than one copy.
        // Otherwise a single line at purchasePrice is added. Copies without an asking price fall
        // into one shared group.
        val copies = perCopy?.takeIf { it.size == quantity && quantity > 1 }
        // Copies grouped by asking price in cents.
        val groups = copies?.groupBy { it.second?.let { (100 * it).roundToLong() } }?.values?.toList()

        // Average of the known purchase prices, or null when none is known.
        fun avgBuy(list: List<Pair<Double?, Double?>>): Double? =
            list.mapNotNull { it.first }.takeIf { it.isNotEmpty() }?.let { cents(it.sum() / it.size) }

        viewModelScope.launch {
            // Without an active order nothing is added and the preview stays open.
            val order = ensureActiveOrder() ?: return@launch
            val asking = askingPrice?.let { cents(it) }
            // Each addition builds on the previous result, and the orders are merged into the
            // store once.
            var next = store.current.orders
            if (groups != null) {
                // One line per asking price, at the average purchase price of its copies.
                for (group in groups) {
                    // All copies in a group share the same asking price in cents, so the first
                    // copy stands for the group.
                    val rank = rankFor(group[0].second, opt.language, opt.firstEdition)
                    next = DomainLogic.addScannedCard(
                        next, order.id, c.name, null, c.number, group.size, avgBuy(group),
                        group[0].second ?: asking, c.idProduct, c.imageUrl, rank, name, c.setName, c.setCode,
                    )
                }
            } else {
                // Without an asking price, the rank is based on the median sell price.
                val rank = rankFor(asking ?: p.result?.medianSell, opt.language, opt.firstEdition)
                next = DomainLogic.addScannedCard(
                    next, order.id, c.name, null, c.number, quantity, purchasePrice, asking,
                    c.idProduct, c.imageUrl, rank, name, c.setName, c.setCode,
                )
            }
            store.mergeOrders(next)
            preview = null
        }
    }

    // Orders

    var activeOrderId: String? by activeOrderIdState
        private set

    val activeOrder: PurchaseOrder? get() {
        val id = activeOrderId ?: return null
        // A finished order counts as no active order, even while its id is still stored.
        return orders.value.firstOrNull { it.id == id && !it.done }
    }

    fun setActiveOrder(id: String?) {
        activeOrderId = id
        // No order is persisted as an empty string.
        settingsStore.putString("activeOrderId", id.orEmpty())
    }
}
