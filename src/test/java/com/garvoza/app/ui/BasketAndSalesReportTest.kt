/*
 * Compose tests for the basket and the sales report on a bare host activity, with a real view
 * model built fresh for each test. Cards are stocked through stock, which waits for each save, and
 * every card costs 1.00. One test settles a basket below its list total and checks how the
 * discount spreads over the lines. Another feeds a rendered sticker to the barcode shadow. The
 * report tests split sales at the moment a fair starts and read results back after waitFor,
 * because the view model writes them asynchronously.
 */
package com.garvoza.app.ui

import com.garvoza.app.withHostActivity
import com.garvoza.app.data.LabelSize
import com.garvoza.app.util.Stickers
import com.garvoza.stubs.mlkit.ShadowGmsBarcodeScanning
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.test.onNodeWithContentDescription
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.card
import com.garvoza.app.stock
import com.garvoza.app.viewModel
import com.garvoza.app.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The basket's checkout and the sales report, on their screens with the real view model. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BasketAndSalesReportTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = withHostActivity(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: AppViewModel

    /**
     * A new view model per test over the same app context.
     */
    @Before fun setUp() { vm = viewModel(app) }

    /**
     * A cost of 1.00 per card keeps the report's profit figures easy to trace.
     */
    private fun stored(name: String, quantity: Int, asking: Double) =
        vm.stock(card(name, quantity, askingPrice = asking, purchasePrice = 1.0))

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the text as drawn
    @Test fun checkoutBelowTheListTotalSpreadsTheDiscountOverTheLinesAndKeepsAnOwnPrice() {
        val pikachu = stored("Pikachu", quantity = 3, asking = 4.0)
        val raichu = stored("Raichu", quantity = 1, asking = 6.0)
        vm.addToBasket(pikachu.id)
        // The first card's line is set to 1 copy at its own price of 5.00 instead of the asking
        // 4.00.
        vm.setBasketLine(pikachu.id, 1, 5.0)
        vm.addToBasket(raichu.id)
        compose.setContent { BasketScreen(vm, onBack = {}, onOpenItem = {}) }
        // One more Pikachu keeps the line's own price: 2 × 5,00 + 6,00.
        compose.onAllNodesWithContentDescription("Eén meer")[0].performClick()
        // Worked: 2 × 5.00 + 6.00 = 16.00 over three cards.
        compose.onNodeWithText("3 kaarten · lijstprijs € 16,00").assertExists()

        compose.onNode(hasText("Afgesproken totaal") and hasSetTextAction()).performTextReplacement("12,80")
        // Worked: 16.00 − 12.80 = 3.20.
        compose.onNodeWithText("Korting € 3,20").assertExists()
        // beside "wordt … p/st" and the buttons, the name still reads on one line
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the name's laid-out text; the unmerged tree
        // reaches the name's own node, and native graphics give real measurements.
        compose.onAllNodesWithText("Raichu", useUnmergedTree = true)[0].performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(1, layouts.single().lineCount)
        compose.onNodeWithText("Afrekenen: 3 kaarten voor € 12,80").performClick()
        compose.onNodeWithText("Afronden").performClick()
        // One sale per basket line, and the basket empties once both are written.
        waitFor { vm.basket.isEmpty() && vm.sales.value.size == 2 }

        // Weights 10 : 6 → 8,00 over two Pikachu, 4,80 for the Raichu.
        val sales = vm.sales.value.associate { it.name to (it.quantity to it.price) }
        // Worked: 12.80 × 10/16 = 8.00, or 4.00 for each of two copies, and 12.80 × 6/16 = 4.80.
        assertEquals(mapOf("Pikachu" to (2 to 4.0), "Raichu" to (1 to 4.8)), sales)
        // Stock left: 3 − 2 = 1 and 1 − 1 = 0.
        assertEquals(listOf(1, 0), listOf(vm.item(pikachu.id)!!.quantity, vm.item(raichu.id)!!.quantity))
    }

    /** Pikachu 2 × 3,50 sold before the fair starts, Raichu 1 × 6,00 after. */
    private fun salesBeforeAndAfterTheFairStarts() {
        vm.recordSale(stored("Pikachu", quantity = 3, asking = 4.0).id, 2, 3.5)
        waitFor { vm.sales.value.size == 1 }
        // The sleeps put the fair's start strictly after the first sale and before the second, so
        // the split falls between them.
        Thread.sleep(2)
        vm.startFair()
        Thread.sleep(2)
        vm.recordSale(stored("Raichu", quantity = 1, asking = 6.0).id, 1, 6.0)
        waitFor { vm.sales.value.size == 2 }
        compose.setContent { SalesReportScreen(vm, onBack = {}) }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun scanningAStickersQrCodeAddsTheCardToTheBasket() {
        val pikachu = stored("Pikachu", quantity = 2, asking = 4.0)
        // Stickers.render draws the card's label, and the shadow scanner decodes that image when
        // the scan button is pressed.
        ShadowGmsBarcodeScanning.cameraImage = Stickers.render(pikachu, LabelSize.L50x30, "", 20.0)
        compose.setContent { BasketScreen(vm, onBack = {}, onOpenItem = {}) }
        compose.onNodeWithContentDescription("Scan kaart").performClick()
        waitFor { vm.basket.any { it.itemId == pikachu.id } }
    }

    @Test fun thePeriodsFilterTheSalesAndTheirSummaryAndUndoPutsTheCardBack() {
        salesBeforeAndAfterTheFairStarts()
        // The running fair is shown first.
        compose.onNodeWithText("Deze beurs").assertExists()
        // Only the 6.00 sale after the fair start counts here.
        compose.onNodeWithText("1 kaarten · omzet € 6,00").assertExists()
        compose.onNodeWithText("Hoy").performClick()
        // Worked for the day: 2 × 3.50 + 6.00 = 13.00 over three cards.
        compose.onNodeWithText("3 kaarten · omzet € 13,00").assertExists()
        // Cost 1,00 a card; the Pikachu went 2 × 0,50 below its sticker price.
        compose.onNodeWithText("Korting gegeven: € 1,00").assertExists()
        // Worked: 13.00 − 3 × 1.00 = 10.00, and 10/13 ≈ 76.9 % shows as 76 %, so the margin is cut
        // off, not rounded.
        compose.onNodeWithText("Winst € 10,00 (marge 76%)").assertExists()
        compose.onNodeWithText("Mes").performClick()
        compose.onNodeWithText("3 kaarten · omzet € 13,00").assertExists()
        compose.onNodeWithContentDescription("Anterior").performClick()
        // The previous month holds no sales.
        compose.onNodeWithText("0 kaarten · omzet € 0,00").assertExists()
        compose.onNodeWithText("Geen verkopen").assertExists()
        // Stepping forward returns to the current month for the undo.
        compose.onNodeWithContentDescription("Siguiente").performClick()

        compose.onNodeWithText("1× Raichu").assertExists()
        // The first undo button belongs to the sale made after the fair start, as the quantity
        // check below confirms, and the dialog's button then confirms it.
        compose.onAllNodes(hasText("Ongedaan"))[0].performClick()
        compose.onNodeWithText("Ongedaan maken").performClick()
        waitFor { vm.sales.value.size == 1 }
        // Undo puts the copy back: 0 + 1 = 1.
        assertEquals(1, vm.items.value.single { it.name == "Raichu" }.quantity)
    }

    @Test fun theSharedCsvHoldsThePeriodsSales() {
        salesBeforeAndAfterTheFairStarts()
        // The share uses the period on screen, which is the running fair.
        compose.onNodeWithContentDescription("Delen").performClick()

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/csv", send.action to send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The FileProvider URI maps to exports/verkopen.csv in the cache directory, read below.
        assertEquals("content://com.garvoza.app.fileprovider/exports/verkopen.csv", uri.toString())
        val rows = File(app.cacheDir, "exports/verkopen.csv").readLines()
        assertEquals("datum;kaart;code;label;aantal;prijs;totaal;inkoop;lijstprijs", rows[0])
        // Only the fair's sale: the Pikachu sold before it stays out.
        assertEquals(2, rows.size)
        // Fields are separated by semicolons, with quoted name and code and decimal commas:
        // quantity 1, price 6,00, total 6,00, cost 1,00, list price 6,00.
        assertTrue(rows[1], rows[1].endsWith(";\"Raichu\";\"BS 58/102\";\"\";1;6,00;6,00;1,00;6,00"))
    }
}
