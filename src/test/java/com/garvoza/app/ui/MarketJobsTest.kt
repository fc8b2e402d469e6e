package com.garvoza.app.ui

import com.garvoza.app.card
import com.garvoza.app.stock
import com.garvoza.app.waitFor
import android.app.Application
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.data.InventoryItem
import com.garvoza.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's market jobs (reader test, live prices, price guide, picker) against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MarketJobsTest {
    private lateinit var standIns: StandIns
    private lateinit var app: Application
    private lateinit var vm: AppViewModel
    private val messages = mutableListOf<String>()
    private lateinit var collecting: Job

    private val charizardPage = "https://www.cardmarket.com/en/Pokemon/Products/Singles/151/Charizard-ex-MEW199"

    @Before fun start() {
        standIns = StandIns.start()
        app = ApplicationProvider.getApplicationContext()
        vm = AppViewModel(app)
        vm.reader.attach(WebView(app))
        // Unconfined runs the collector on the emitting thread until it first suspends, so each
        // message is in `messages` as soon as the view model sends it, without another dispatcher
        // to drive.
        collecting = CoroutineScope(Dispatchers.Unconfined).launch { vm.messages.collect { messages += it } }
    }

    @After fun stop() {
        collecting.cancel()
        standIns.stop()
    }

    /**
     * Page and product id default to null, so a plain `charizard()` is an item with no Cardmarket
     * page and no product, which is what opens the picker in the last test.
     */
    private fun charizard(url: String? = null, idProduct: Long? = null) = card("Charizard ex", quantity = 1, purchasePrice = 50.0)
        .copy(cardId = "sv03.5-199", setName = "151", setCode = "MEW", number = "199/165", cardmarketUrl = url, idProduct = idProduct)

    /**
     * Reads the timestamp first, so the wait can tell a finished refresh from the state the item
     * was already in.
     */
    private fun refreshed(id: String): InventoryItem {
        val before = vm.item(id)!!.priceUpdatedAt
        vm.refreshItem(id)
        // Both conditions must hold: the timestamp has moved and the id has left `refreshingIds`.
        // Only then is the returned item the result of this refresh.
        waitFor { vm.item(id)!!.priceUpdatedAt != before && id !in vm.refreshingIds }
        return vm.item(id)!!
    }

    @Test fun readerTestReadsTheSpecimenPageOrReportsTheFault() {
        // Sets the country before the test, so the log's first line names DE as the land.
        vm.updateSettings { copy(priceCountry = "DE") }
        vm.testReader()
        waitFor { !vm.readerTesting }
        val log = vm.readerTestLog
        assertEquals("Start: Charizard ex (MEW 199), land DE, Engels, NM+", log.first())
        assertTrue(log.any { it.endsWith("ok (complete, 1 rijen)") })
        // the German EX offer falls below NM+
        assertTrue(log.contains("Resultaat: 1 aanbiedingen, code MEW 199, laagste € 92,00 (DracheNRW, Germany)"))

        // This second view model never has a WebView attached, so its reader test can only end in
        // the not-ready error line.
        val detached = AppViewModel(app)
        detached.testReader()
        waitFor { !detached.readerTesting }
        assertEquals("Fout: Cardmarket-lezer is nog niet klaar. Probeer het zo opnieuw.", detached.readerTestLog.last())
    }

    @Test fun livePriceFallsBackFromTheCountryToItsNeighboursThenTheWholeEu() {
        // The same item is refreshed three times, with settings changed in between. Each
        // `refreshed` call waits for a new timestamp, so each assertion sees only its own refresh.
        val id = vm.stock(charizard(charizardPage)).id
        // no offer in NL: the neighbours' cheapest English NM+ is the German one
        val neighbours = refreshed(id)
        assertEquals("buurlanden", neighbours.priceScope)
        assertEquals(92.0, neighbours.nlLowest!!, 1e-9)
        // The exact order of listing countries is asserted, not just their contents.
        assertEquals(listOf("Germany", "Spain", "Austria", "Belgium"), neighbours.nlListings.map { it.location })
        // The item was stocked without a product id; the refresh fills it in from the page.
        assertEquals(733794L, neighbours.idProduct)

        vm.updateSettings { copy(useNeighbours = false) }
        val eu = refreshed(id)
        // straight to the EU, where a Czech offer is cheaper
        assertEquals("EU", eu.priceScope)
        assertEquals(90.0, eu.nlLowest!!, 1e-9)

        // With Spain as the home country its own offer is found, so no fallback happens and only
        // that one price is listed.
        vm.updateSettings { copy(priceCountry = "ES") }
        val home = refreshed(id)
        assertEquals("ES", home.priceScope)
        assertEquals(listOf(93.5), home.nlListings.map { it.price })
    }

    @Test fun priceGuideUpdateStoresGuidePricesOnItemsWithThatProduct() {
        val pikachu = vm.stock(charizard(idProduct = 733626).copy(name = "Pikachu", number = "025/165")).id
        val unknown = vm.stock(charizard(idProduct = 1)).id
        vm.updateGuide(force = true)
        // Waits for both the status text and a message, because the count is read from the last
        // message.
        waitFor { vm.guideStatus?.startsWith("Prijsgids van") == true && messages.isNotEmpty() }

        val priced = vm.item(pikachu)!!
        assertEquals(listOf(0.12, 0.35, 0.3), listOf(priced.guideLow, priced.guideTrend, priced.guideAvg30))
        assertTrue(priced.guideDate!!.isNotBlank())
        assertNull(vm.item(unknown)!!.guideLow)
        assertEquals("Prijsgids bijgewerkt voor 1 kaarten.", messages.last())
    }

    @Test fun thePickersChoiceBecomesTheItemsCardmarketPage() {
        val id = vm.stock(charizard()).id
        // an item without a Cardmarket page opens the picker on "Prijs bijwerken"
        vm.refreshItem(id)
        waitFor { vm.pickerRequest != null }
        assertEquals(PickerRequest("Charizard ex", PickerTarget.ForItem(id)), vm.pickerRequest)

        // a link that is no product page closes the picker and changes nothing
        vm.onCardmarketPicked("https://www.cardmarket.com/de/Pokemon")
        assertNull(vm.pickerRequest)
        assertNull(vm.item(id)!!.cardmarketUrl)

        vm.openPickerForItem(id)
        // A link without www, under the German path and with a query string, is stored as the
        // canonical English product page with no query. It then triggers a refresh that fills in
        // the product id and the lowest price.
        vm.onCardmarketPicked("https://cardmarket.com/de/Pokemon/Products/Singles/151/Charizard-ex-MEW199?language=3")
        waitFor { vm.item(id)!!.priceUpdatedAt != null && id !in vm.refreshingIds }
        val linked = vm.item(id)!!
        assertEquals(charizardPage, linked.cardmarketUrl)
        assertEquals(733794L, linked.idProduct)
        assertEquals(92.0, linked.nlLowest!!, 1e-9)
    }
}
