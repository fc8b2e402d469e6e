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
}
