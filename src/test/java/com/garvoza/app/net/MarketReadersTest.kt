/*
 * Runs CardmarketReader.read against local services, with a WebView attached, and checks that the
 * load-more option adds the product page's further rows. The read suspends on work that needs the
 * main looper. onMain therefore runs it on IO while the test thread pumps the main looper until
 * the job completes.
 */
package com.garvoza.app.net

import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.waitFor
import com.garvoza.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Cardmarket reader against the stand-ins in stubs/ (pages through the HtmlUnit WebView stand-in). */
@RunWith(RobolectricTestRunner::class)
class MarketReadersTest {
    private lateinit var standIns: StandIns
    private val reader = CardmarketReader()

    @Before fun start() {
        standIns = StandIns.start()
        // The WebView is attached after the services start, once per test.
        reader.attach(WebView(ApplicationProvider.getApplicationContext()))
    }

    @After fun stop() = standIns.stop()

    /** Runs [block] off the main thread while this (main) thread runs the main looper, as the app's does. */
    private fun <T> onMain(block: suspend () -> T): T {
        // The read runs on IO so that the test's main thread stays free to idle the looper, which
        // the WebView's work needs.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor { job.isCompleted }
        // The job is already complete, so runBlocking returns at once, and it rethrows any failure
        // from block.
        return runBlocking { job.await() }
    }

    @Test fun loadMoreBringsTheProductPagesFurtherRows() {
        val byId = "https://www.cardmarket.com/en/Pokemon/Products?idProduct=733794"
        // unfiltered: 5 rows per load, one "load more" click brings the other 5
        assertEquals(5, onMain { reader.read(byId, null, null, null) }.listings.size)
        assertEquals(10, onMain { reader.read(byId, null, null, null, loadMore = 1) }.listings.size)
    }
}
