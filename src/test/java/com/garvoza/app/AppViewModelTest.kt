package com.garvoza.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private lateinit var app: Application

    @Before fun setUp() {
        app = ApplicationProvider.getApplicationContext()
    }

    /** Lets viewModelScope work (main looper plus the repositories' IO writes) run until [done]. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun card(name: String = "Pikachu", quantity: Int = 3, asking: Double? = 4.0) = InventoryItem(
        cardId = "base1-58", name = name, setName = "Base", setCode = "BS", number = "58/102",
        imageUrl = null, photoPath = null, cardmarketUrl = null, cardmarketRedirectUrl = null,
        condition = "NM", language = "English", quantity = quantity, graded = false, grader = null,
        grade = null, purchasePrice = 1.0, notes = "", askingPrice = asking,
    )

    private fun stocked(vm: AppViewModel, item: InventoryItem): InventoryItem {
        vm.saveItem(item)
        settle { vm.items.value.any { it.id == item.id } }
        return vm.items.value.first { it.id == item.id }
    }

    @Test fun checkoutRecordsSalesAtTheAgreedTotalAndUndoRestoresStock() {
        val vm = AppViewModel(app)
        val item = stocked(vm, card())
        vm.addToBasket(item.id, 2)
        assertEquals(8.0, vm.basketListTotal(), 1e-9)
        vm.checkoutBasket(7.0)
        // The basket is cleared once every line is sold.
        settle { vm.basket.isEmpty() }
        val sale = vm.sales.value.single()
        assertEquals(2, sale.quantity)
        assertEquals(3.5, sale.price, 1e-9)
        assertEquals(1, vm.item(item.id)!!.quantity)

        vm.undoSale(sale)
        settle { vm.sales.value.isEmpty() }
        assertEquals(3, vm.item(item.id)!!.quantity)
    }

    @Test fun basketCapsAtStockAndSkipsSoldOutCards() {
        val vm = AppViewModel(app)
        val item = stocked(vm, card(quantity = 2))
        vm.addToBasket(item.id, 5)
        assertEquals(2, vm.basket.single().quantity)
        val soldOut = stocked(vm, card(name = "Raichu", quantity = 0))
        vm.addToBasket(soldOut.id)
        assertEquals(1, vm.basket.size)
    }

    @Test fun saveRefusesTheSearchOnlyConditionAndDeleteRemoves() {
        val vm = AppViewModel(app)
        vm.saveItem(card().copy(condition = "ALL"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.items.value.isEmpty())
        val item = stocked(vm, card())
        vm.deleteItem(item.id)
        settle { vm.items.value.none { it.id == item.id } }
        assertNull(vm.item(item.id))
    }

    @Test fun settingsAndFairStartSurviveANewViewModel() {
        val vm = AppViewModel(app)
        vm.updateSettings { copy(markupPercent = 35.0) }
        vm.startFair()
        val again = AppViewModel(app)
        assertEquals(35.0, again.settings.markupPercent, 1e-9)
        assertTrue(again.settings.fairStartedAt > 0)
    }

    @Test fun finishedPurchaseOrderPutsItsCardsInStock() {
        val vm = AppViewModel(app)
        val id = vm.newOrder("Beurs")
        settle { vm.activeOrder != null }
        val candidate = CardCandidate(
            "manual:1", "Charmander", "46", "Base", "BS", "102", null, null, null, null, 4.0, null,
        )
        vm.openPreview(candidate, photoPath = null, fromScan = false)
        vm.addPreviewToOrder(quantity = 2, ownPrice = 1.5)
        settle { vm.orders.value.first { it.id == id }.lines.isNotEmpty() }
        vm.finishOrder(id)
        // The order stops being the active one after its lines are in stock and it is closed.
        settle { vm.activeOrderId == null }
        assertTrue(vm.orders.value.first { it.id == id }.done)
        val stock = vm.items.value.single { it.name == "Charmander" }
        assertEquals(2, stock.quantity)
        assertEquals(1.5, stock.purchasePrice!!, 1e-9)
    }
}
