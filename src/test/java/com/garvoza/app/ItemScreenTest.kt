package com.garvoza.app

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.ui.AppViewModel
import com.garvoza.app.ui.save
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun card(quantity: Int = 3, nlLowest: Double? = null, askingPrice: Double? = null) = InventoryItem(
    cardId = null, name = "Pikachu", setName = "Base", setCode = "BS", number = "58/102", imageUrl = null,
    photoPath = null, cardmarketUrl = null, cardmarketRedirectUrl = null, condition = "NM", language = "English",
    quantity = quantity, graded = false, grader = null, grade = null, purchasePrice = 10.0, notes = "",
    nlLowest = nlLowest, askingPrice = askingPrice,
)

/** The app's view model, as the app creates it (the host application has started WorkManager). */
fun viewModel(app: Application): AppViewModel = AppViewModel(app)

/** Runs the main looper and the background work until [done] holds. */
fun waitFor(done: () -> Boolean) {
    repeat(600) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    fail("timed out")
}

@RunWith(RobolectricTestRunner::class)
class ItemScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: AppViewModel

    @Before fun setUp() { vm = viewModel(app) }

    private fun stored(item: InventoryItem): InventoryItem {
        vm.saveItem(item)
        waitFor { vm.item(item.id) != null }
        return item
    }

    /** The form's Opslaan with these fields (the others as the form starts them). */
    private fun saveForm(item: InventoryItem, condition: String = item.condition, quantity: String = "${item.quantity}",
                         purchase: String = "10", notes: String = "", asking: String = "", labelCode: String = "") =
        save(item, vm, mutableStateOf(condition), mutableStateOf("German"), mutableStateOf(false), mutableStateOf(true),
            mutableStateOf(false), mutableStateOf(""), mutableStateOf(""), mutableStateOf(quantity), mutableStateOf(purchase),
            mutableStateOf(notes), mutableStateOf(asking), mutableStateOf(labelCode))

    @Test fun editAndSavePersists() {
        val item = stored(card())
        saveForm(item, condition = "LP", quantity = "2", purchase = "7,50", notes = " gekocht op de beurs ")
        // The repository publishes the new state before it writes the file: wait for the file.
        waitFor { InventoryRepository(app).get(item.id)?.condition == "LP" }
        val again = InventoryRepository(app).get(item.id)!!
        assertEquals(listOf("LP", "German", true, 2, 7.5, "gekocht op de beurs"),
            listOf(again.condition, again.language, again.firstEdition, again.quantity, again.purchasePrice, again.notes))
    }

    @Test fun sellLowersStockAndRecordsTheSale() {
        val item = stored(card(quantity = 3))
        vm.recordSale(item.id, 2, 4.5)
        waitFor { vm.item(item.id)?.quantity == 1 && vm.sales.value.isNotEmpty() }
        val sale = vm.sales.value.single()
        assertEquals(listOf(item.id, 2, 4.5), listOf(sale.itemId, sale.quantity, sale.price))
    }

    @Test fun saleBeyondStockClampsAtZero() {
        val item = stored(card(quantity = 3))
        vm.recordSale(item.id, 5, 4.5)
        waitFor { vm.item(item.id)?.quantity == 0 && vm.sales.value.isNotEmpty() }
        assertEquals(3, vm.sales.value.single().quantity)
    }

    @Test fun priceAlertSuggestionAndLabelCodeAreStored() {
        val item = stored(card(nlLowest = 20.0, askingPrice = 12.0))
        val settings = vm.settings
        val alert = item.priceAlert(settings.markupPercent, settings.priceAlertPercent)!!
        // "Vraagprijs op …" writes the suggestion with a decimal comma; Opslaan stores it.
        saveForm(item, asking = String.format("%.2f", alert.suggested).replace('.', ','), labelCode = " T21 ")
        waitFor { InventoryRepository(app).get(item.id)?.labelCode == "T21" }
        val again = InventoryRepository(app).get(item.id)!!
        assertEquals(alert.suggested, again.askingPrice)
        assertEquals("T21", again.labelCode)
        assertNull(again.priceAlert(settings.markupPercent, settings.priceAlertPercent))
    }
}
