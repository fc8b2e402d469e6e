/*
 * Drives the orders list and one order's screen in Compose under Robolectric against a real
 * AppViewModel. The test creates an order by seller name through the UI and adds purchase lines
 * straight through the view model's order repository. It then checks three things: the offer text
 * follows the buy percentage, removing and editing lines changes the stored order, and finishing
 * into stock marks the order done. That last step must leave one stock item priced at the
 * percentage of the hand-set value. UI actions and repository writes finish asynchronously, so
 * each step waits on view-model state before the next check.
 */
package com.garvoza.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.garvoza.app.data.PurchaseLine
import com.garvoza.app.ui.AppViewModel
import com.garvoza.app.ui.OrderScreen
import com.garvoza.app.ui.OrdersScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class OrdersScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = withHostActivity(compose)
    private val vm: AppViewModel by lazy { viewModel(ApplicationProvider.getApplicationContext()) }

    private fun line(name: String, value: Double, quantity: Int) = PurchaseLine(
        cardId = name, name = name, setName = "Set", setCode = "S1", number = "7", imageUrl = null, photoPath = null,
        cardmarketUrl = null, cardmarketRedirectUrl = null, idProduct = null, condition = "NM", language = "English",
        quantity = quantity, value = value,
    )

    /**
     * Appends the given lines after the order's existing ones in one repository update, so vararg
     * order is list order.
     */
    private fun addLines(id: String, vararg lines: PurchaseLine) =
        vm.runAndWait { vm.orderRepo.update(id) { it.copy(lines = it.lines + lines) } }

    /**
     * Throws if no order has this id, so it is only called after a wait has seen the order.
     */
    private fun order(id: String) = vm.orders.value.first { it.id == id }

    @Test fun orderLinesEditAndRemoveOfferFollowsThePercentAndFinishPutsThemInStock() {
        compose.setContent {
            val open = remember { mutableStateOf<String?>(null) }
            // The id stored by OrdersScreen's third argument swaps the content to OrderScreen for
            // that order.
            open.value?.let { OrderScreen(vm, it, {}) } ?: OrdersScreen(vm, {}, { open.value = it })
        }
        compose.onNodeWithText("Naam (verkoper)").performTextReplacement("Jan")
        compose.onNodeWithText("Nieuw").performClick()
        waitFor { vm.orders.value.any { it.name == "Jan" } }
        val id = vm.orders.value.first { it.name == "Jan" }.id
        // Offer at 75%: Pika 2 × 10 + Evee 1 × 4 = 24, and 24 × 0.75 = 18.
        addLines(id, line("Pika", value = 10.0, quantity = 2).copy(live = true), line("Evee", value = 4.0, quantity = 1))
        compose.onNodeWithText("Bod € 18,00 (75%)").assertExists()
        compose.onNodeWithText("Inkoop-% van de waarde").performTextReplacement("50")
        // 24 × 0.50 = 12.
        compose.onNodeWithText("Bod € 12,00 (50%)").assertExists()
        // Index 1 is the second node with this text; Pika is later expected in stock, so this
        // removes Evee.
        compose.onAllNodesWithText("Verwijderen")[1].performClick()
        waitFor { order(id).lines.size == 1 }
        // With one line left there is a single "Aantal" field, which onNodeWithText needs, since
        // it fails on several matches.
        compose.onNodeWithText("Aantal").performTextReplacement("3")
        compose.onNodeWithText("Waarde").performTextReplacement("12")
        compose.onNodeWithText("Opslaan").performClick()
        waitFor { order(id).lines.single().quantity == 3 }
        // 3 × 12 × 50% = 18.
        compose.onNodeWithText("Bod € 18,00 (50%)").assertExists()
        compose.onNodeWithText("Afronden").performClick()
        compose.onNodeWithText("In voorraad").performClick()
        // a new order is the active one until it is finished
        waitFor { vm.activeOrderId == null }
        assertTrue(order(id).done)
        // single() also proves that the removed Evee line produced no stock item.
        val stock = vm.items.value.single()
        assertEquals("Pika", stock.name)
        assertEquals(3, stock.quantity)
        assertEquals(6.0, stock.purchasePrice) // 50 % of 12
        // the value set by hand is no Cardmarket price
        assertEquals(null to null, stock.nlLowest to stock.priceUpdatedAt)
    }
}
