package com.garvoza.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.ui.AppViewModel
import com.garvoza.app.ui.InventoryScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class InventoryScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = withHostActivity(compose)
    private lateinit var vm: AppViewModel

    private fun show(vararg items: InventoryItem, stickers: Boolean = false) {
        vm = viewModel(ApplicationProvider.getApplicationContext())
        if (stickers) vm.updateSettings(vm.settings.copy(showStickers = true))
        vm.runAndWait { items.forEach { vm.repo.upsert(it) } }
        compose.setContent { InventoryScreen(vm, {}, {}, {}, {}) }
    }

    private fun top(text: String): Dp = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test fun listShowsStockAndSummaryTotalsFromIt() {
        show(card("Alpha", quantity = 2, nlLowest = 10.0, askingPrice = 12.0, purchasePrice = 4.0), card("Beta", quantity = 1, nlLowest = 0.5, purchasePrice = null))
        compose.onNodeWithText("Alpha").assertExists()
        // under the € 1 threshold: counted below it, hidden from the list
        compose.onNodeWithText("Beta").assertDoesNotExist()
        compose.onNodeWithText("€ 25,00").assertExists() // 2 × 12 + Beta's sticker price 1
        compose.onNodeWithText("€ 8,00").assertExists()
        compose.onNodeWithText("1 zonder inkoopprijs").assertExists()
        compose.onNodeWithText("Marktwaarde € 20,00 · 2 kaarten vanaf € 1,00 · 1 eronder (€ 0,50)").assertExists()
    }

    @Test fun eachChipFilters() {
        show(
            card("Cheap", nlLowest = 0.5, purchasePrice = null),
            card("Alert", nlLowest = 10.0, askingPrice = 5.0, purchasePrice = null),
            card("Labelled", nlLowest = 3.0, purchasePrice = null).copy(labelPrintedAt = 1L),
            stickers = true,
        )
        compose.onNodeWithText("Cheap").assertDoesNotExist()
        compose.onNodeWithText("Vanaf € 1,00").performClick()
        compose.onNodeWithText("Cheap").assertExists()
        compose.onNodeWithText("Zonder label").performClick()
        compose.onNodeWithText("Labelled").assertDoesNotExist()
        compose.onNodeWithText("Herprijzen (1)").performClick()
        assertTrue(vm.repriceOnly)
        compose.onNodeWithText("Cheap").assertDoesNotExist()
        compose.onNodeWithText("Alert").assertExists()
    }

    @Test fun sortMenuOrdersTheList() {
        show(
            card("Bravo", nlLowest = 2.0).copy(addedAt = 1),
            card("Alpha", nlLowest = 3.0).copy(addedAt = 2),
            card("Charlie", nlLowest = 9.0).copy(addedAt = 0),
        )
        assertTrue(top("Alpha") < top("Bravo") && top("Bravo") < top("Charlie"))
        compose.onNodeWithText("Nieuwste").performClick()
        compose.onNodeWithText("Waarde").performClick()
        assertTrue(top("Charlie") < top("Alpha") && top("Alpha") < top("Bravo"))
        compose.onNodeWithText("Waarde").performClick()
        compose.onNodeWithText("Naam").performClick()
        assertTrue(top("Alpha") < top("Bravo") && top("Bravo") < top("Charlie"))
    }

    @Test fun repriceModeShowsOnlyRepricedItemsAndAppliesTheSuggestedPrice() {
        show(card("Risen", nlLowest = 10.0, askingPrice = 5.0), card("Steady", nlLowest = 10.0, askingPrice = 12.0))
        vm.repriceOnly = true
        compose.onNodeWithText("Steady").assertDoesNotExist()
        compose.onNodeWithText("Voorgestelde prijzen toepassen").performClick()
        waitFor { !vm.repriceOnly }
        // 10 + 20 % markup, rounded up to 0,50
        assertEquals(12.0, vm.items.value.first { it.name == "Risen" }.askingPrice)
        compose.onNodeWithText("Steady").assertExists()
        compose.onNodeWithText("Nieuwe prijs").assertExists()
    }
}
