package com.garvoza.app.net

import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.garvoza.stubs.StandIns
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The readers against the stand-ins in stubs/ (pages through the HtmlUnit WebView stand-in). */
@RunWith(RobolectricTestRunner::class)
class MarketReadersTest {
    private lateinit var standIns: StandIns
    private val reader = CardmarketReader()

    @Before fun start() {
        standIns = StandIns.start()
        reader.attach(WebView(ApplicationProvider.getApplicationContext()))
    }

    @After fun stop() = standIns.stop()

    /** Runs [block] off the main thread while this (main) thread runs the main looper, as the app's does. */
    private fun <T> onMain(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
        return runBlocking { job.await() }
    }

    @Test fun productPageOffersFollowTheUrlFiltersAndLoadMore() {
        val byId = "https://www.cardmarket.com/en/Pokemon/Products?idProduct=733794"
        val page = onMain { reader.read(byId, "DE,BE,FR,ES,AT", "English", "NM") }
        // French-language, GD and non-neighbour offers are left out by the page itself
        assertEquals(listOf(92.0, 93.5, 97.0, 99.0), page.listings.map { it.price })
        assertEquals(listOf("Germany", "Spain", "Austria", "Belgium"), page.listings.map { it.location })
        assertTrue(page.countryFilterOk)
        assertEquals(733794L, page.idProduct)
        assertEquals("MEW 199", page.printedCode)
        assertEquals(98.5, page.trend!!, 1e-9)
        assertEquals("https://www.cardmarket.com/en/Pokemon/Products/Singles/151/Charizard-ex-MEW199", page.canonicalUrl)
        // unfiltered: 5 rows per load, one "load more" click brings the other 5
        assertEquals(5, onMain { reader.read(byId, null, null, null) }.listings.size)
        assertEquals(10, onMain { reader.read(byId, null, null, null, loadMore = 1) }.listings.size)
    }

    @Test fun cardSearchFindsCandidatesBySetCodeAndNumberOrByName() {
        val byCode = runBlocking { TcgdexClient.search(listOf("Charizard ex"), "199", "MEW") }.single()
        assertEquals("tcgdex:sv03.5-199", byCode.id)
        assertEquals("151 MEW 199/165", "${byCode.setName} ${byCode.setCode} ${byCode.numberLabel}")
        assertEquals(733794L, byCode.idProduct)
        assertEquals(70.0, byCode.lowPrice!!, 1e-9)
        assertEquals("https://assets.tcgdex.net/en/sv/sv03.5/199/low.png", byCode.imageSmall)
        val byName = runBlocking { TcgdexClient.search(listOf("Pikachu"), null, null) }
        assertEquals(setOf("tcgdex:sv03.5-025", "tcgdex:base1-58", "tcgdex:sv04.5-131"), byName.map { it.id }.toSet())
    }

    @Test fun priceGuideKeepsOnlyTheWantedProducts() {
        val guide = runBlocking { PriceGuide.fetch(setOf(733626L, 733794L, 1L)) }
        assertEquals(setOf(733626L, 733794L), guide.prices.keys)
        assertEquals(GuidePrice(0.12, 0.35, 0.3, 1.1, 1.2), guide.prices[733626L])
        assertTrue(guide.createdAt!!.isNotBlank())
    }

    @Test fun soldPricesAreConvertedToEuroAndSignInSitesReported() {
        val result = onMain {
            EbayReader(reader).soldListings("Charizard ex", "199/165", "151", false, null, null, false, listOf("de", "com", "co.uk"))
        }
        // slab and custom-card sales are dropped; $120 at 1.16 USD per euro is 103.45 EUR, newest first
        assertEquals(listOf(95.0, 103.45), result.sales.map { it.priceEur })
        assertEquals(listOf("co.uk"), result.needsLogin)
    }
}
