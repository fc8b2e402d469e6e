/*
 * Checks that items, a sale and a delete travel between two devices through ServerClient and a
 * local server. Each device has its own repository, and the second one gets its own files
 * directory through a ContextWrapper. Every sync returns a pair, and tracing the steps shows the
 * first count is what the device sent and the second what it received.
 */
package com.garvoza.app

import android.app.Application
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.net.ServerClient
import com.garvoza.stubs.server.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerClientTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer().start()
    private val url = server.baseUrl

    @After fun stop() = server.stop()

    @Test fun syncExchangesItemsSalesAndDeletesBetweenTwoDevices() = runBlocking {
        val phone = ServerClient(app)
        phone.login(url, "bob@example.nl", "geheim123", true, "Bob")
        server.setSubscription("bob@example.nl", "trial", 10)
        val phoneRepo = InventoryRepository(app)
        val charizard = card("Charizard", quantity = 2)
        phoneRepo.upsert(charizard)
        // Selling one of the two copies leaves quantity 1, which the tablet must later see.
        phoneRepo.recordSale(phoneRepo.get(charizard.id)!!, 1, 5.0)
        // sync sends what changed at or after its own start, so a change in that same millisecond
        // would go out again next time: let the clock move on.
        Thread.sleep(2)
        // The item and its sale go out and nothing comes back: 2 to 0.
        assertEquals(2 to 0, phone.sync(phoneRepo))

        val tablet = ServerClient(app)
        tablet.login(url, "bob@example.nl", "geheim123", false, "")
        val tabletDir = File(app.filesDir, "tablet").apply { mkdirs() }
        val tabletRepo = InventoryRepository(object : ContextWrapper(app) { override fun getFilesDir() = tabletDir })
        tabletRepo.upsert(card("Pikachu"))
        Thread.sleep(2)
        // The tablet sends its one card and receives the phone's item and its sale: 1 to 2.
        assertEquals(1 to 2, tablet.sync(tabletRepo))
        assertEquals(1, tabletRepo.get(charizard.id)?.quantity)
        assertEquals(5.0, tabletRepo.sales.value.single().price, 0.0)

        // The phone receives the tablet's card and has nothing new to send: 0 to 1.
        assertEquals(0 to 1, phone.sync(phoneRepo))
        val pikachu = phoneRepo.items.value.single { it.name == "Pikachu" }
        phoneRepo.delete(pikachu.id)
        // The delete goes out as one change, and a successful sync clears the tombstone list.
        assertEquals(1 to 0, phone.sync(phoneRepo))
        assertTrue(phoneRepo.pendingDeletes("item").isEmpty())
        // The tablet receives only the delete and drops the card.
        assertEquals(0 to 1, tablet.sync(tabletRepo))
        assertNull(tabletRepo.get(pikachu.id))
    }
}
