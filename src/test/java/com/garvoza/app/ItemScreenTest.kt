package com.garvoza.app

import android.app.Application
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.ui.AppViewModel
import com.garvoza.app.ui.ItemScreen
import com.garvoza.app.ui.save
import com.garvoza.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: AppViewModel
    private val compose = createComposeRule()
    @get:Rule val rules = withHostActivity(compose)

    @Before fun setUp() { vm = viewModel(app) }

    /** The form's Opslaan with these fields (the others as the form starts them). */
    private fun saveForm(item: InventoryItem, condition: String = item.condition, quantity: String = "${item.quantity}",
                         purchase: String = "10", notes: String = "", asking: String = "", labelCode: String = "") =
        save(item, vm, mutableStateOf(condition), mutableStateOf("German"), mutableStateOf(false), mutableStateOf(true),
            mutableStateOf(false), mutableStateOf(""), mutableStateOf(""), mutableStateOf(quantity), mutableStateOf(purchase),
            mutableStateOf(notes), mutableStateOf(asking), mutableStateOf(labelCode))

    @Test fun editAndSavePersists() {
        val item = vm.stock(card())
        saveForm(item, condition = "LP", quantity = "2", purchase = "7,50", notes = " gekocht op de beurs ")
        // The repository publishes the new state before it writes the file: wait for the file.
        waitFor { InventoryRepository(app).get(item.id)?.condition == "LP" }
        val again = InventoryRepository(app).get(item.id)!!
        assertEquals(listOf("LP", "German", true, 2, 7.5, "gekocht op de beurs"),
            listOf(again.condition, again.language, again.firstEdition, again.quantity, again.purchasePrice, again.notes))
    }

    @Test fun saleBeyondStockClampsAtZero() {
        val item = vm.stock(card(quantity = 3))
        vm.recordSale(item.id, 5, 4.5)
        waitFor { vm.item(item.id)?.quantity == 0 && vm.sales.value.isNotEmpty() }
        assertEquals(3, vm.sales.value.single().quantity)
    }

    @Test fun priceAlertSuggestionAndLabelCodeAreStored() {
        val item = vm.stock(card(nlLowest = 20.0, askingPrice = 12.0))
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

    @Test fun theSellDialogOffersOneUpToTheStock() {
        val item = vm.stock(card(quantity = 2, askingPrice = 4.0))
        compose.setContent { ItemScreen(vm, item.id) {} }
        compose.onNodeWithText("Verkopen").performScrollTo().performClick()
        val inDialog = hasAnyAncestor(isDialog())
        compose.onNode(hasText("Aantal") and hasSetTextAction() and inDialog).performTextReplacement("9")
        compose.onNode(hasText("Verkopen") and hasClickAction() and inDialog).assertIsNotEnabled()
        compose.onNode(hasText("Aantal") and hasSetTextAction() and inDialog).performTextReplacement("2")
        compose.onNode(hasText("Verkopen") and hasClickAction() and inDialog).assertIsEnabled().performClick()
        waitFor { vm.item(item.id)?.quantity == 0 && vm.sales.value.isNotEmpty() }
        assertEquals(listOf(item.id, 2), vm.sales.value.single().let { listOf(it.itemId, it.quantity) })
    }

    @Test fun theEbaySearchStoresTheMedianOnTheItem() {
        val standIns = StandIns.start()
        try {
            vm.reader.attach(WebView(app))
            val item = vm.stock(card("Charizard ex").copy(setName = "151", setCode = "MEW", number = "199/165"))
            compose.setContent { ItemScreen(vm, item.id) {} }
            compose.onNodeWithText("Verkochte prijzen zoeken").performScrollTo().performClick()
            waitFor { vm.item(item.id)!!.ebayMedian != null }
            // the sales are converted to euro ($120 at 1.16 USD per euro is 103.45); eBay.co.uk asks to sign in
            assertEquals(listOf(95.0, 99.0, 103.45), vm.ebay!!.result!!.sales.map { it.priceEur }.sorted())
            assertEquals(99.0 to 3, vm.item(item.id)!!.let { it.ebayMedian to it.ebayCount })
            compose.onNodeWithText("Inloggen op eBay.co.uk voor meer verkopen").assertExists()
        } finally {
            standIns.stop()
        }
    }
}
