package com.garvoza.app

import android.app.Application
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.net.ServerClient
import com.garvoza.app.net.ServerException
import com.garvoza.stubs.server.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

    private fun card(name: String) = InventoryItem(
        cardId = null, name = name, setName = "Base", number = "4", imageUrl = null, photoPath = null,
        cardmarketUrl = null, cardmarketRedirectUrl = null, condition = "NM", language = "English", quantity = 2,
        graded = false, grader = null, grade = null, purchasePrice = 1.0, notes = "",
    )

    @Test fun registerLoginAndWrongPassword() = runBlocking {
        val client = ServerClient(app)
        client.login(url, "anna@example.nl", "geheim123", true, "Anna")
        // Every account is unpaid on the stand-in, so changes stay locked.
        assertEquals(true, client.access?.blocked)
        client.logout()
        val e = runCatching { client.login(url, "anna@example.nl", "fout-wachtwoord", false, "") }.exceptionOrNull()
        assertEquals("Onjuist e-mailadres of wachtwoord.", (e as ServerException).message)
        assertNull(client.account)
        client.login(url, "anna@example.nl", "geheim123", false, "")
        // A new start reads the account back.
        assertEquals("Anna", ServerClient(app).account?.name)
    }

    @Test fun syncExchangesItemsSalesAndDeletesBetweenTwoDevices() = runBlocking {
        val phone = ServerClient(app)
        phone.login(url, "bob@example.nl", "geheim123", true, "Bob")
        server.setSubscription("bob@example.nl", "trial", 10)
        val phoneRepo = InventoryRepository(app)
        val charizard = card("Charizard")
        phoneRepo.upsert(charizard)
        phoneRepo.recordSale(phoneRepo.get(charizard.id)!!, 1, 5.0)
        // sync sends what changed at or after its own start, so a change in that same millisecond
        // would go out again next time: let the clock move on.
        Thread.sleep(2)
        assertEquals(2 to 0, phone.sync(phoneRepo))

        val tablet = ServerClient(app)
        tablet.login(url, "bob@example.nl", "geheim123", false, "")
        val tabletDir = File(app.filesDir, "tablet").apply { mkdirs() }
        val tabletRepo = InventoryRepository(object : ContextWrapper(app) { override fun getFilesDir() = tabletDir })
        tabletRepo.upsert(card("Pikachu"))
        Thread.sleep(2)
        assertEquals(1 to 2, tablet.sync(tabletRepo))
        assertEquals(1, tabletRepo.get(charizard.id)?.quantity)
        assertEquals(5.0, tabletRepo.sales.value.single().price, 0.0)

        assertEquals(0 to 1, phone.sync(phoneRepo))
        val pikachu = phoneRepo.items.value.single { it.name == "Pikachu" }
        phoneRepo.delete(pikachu.id)
        assertEquals(1 to 0, phone.sync(phoneRepo))
        assertTrue(phoneRepo.pendingDeletes("item").isEmpty())
        assertEquals(0 to 1, tablet.sync(tabletRepo))
        assertNull(tabletRepo.get(pikachu.id))
    }

    @Test fun adminOverviewListsUsersAndReports() = runBlocking {
        val user = ServerClient(app)
        user.login(url, "carla@example.nl", "geheim123", true, "Carla")
        val id = user.sendReport(JSONObject().put("message", "Scan vindt de kaart niet").put("log", "regel 1"))
        user.login(url, "beheer@example.nl", "geheim123", true, "Beheer")
        val refused = runCatching { user.adminOverview() }.exceptionOrNull()
        assertEquals(403, (refused as ServerException).code)
        server.setAdmin("beheer@example.nl")
        assertEquals(true, user.refreshMe()?.admin)
        val overview = user.adminOverview()
        assertEquals(listOf("carla@example.nl", "beheer@example.nl"), overview.users.map { it.email })
        assertEquals(listOf("Scan vindt de kaart niet"), overview.reports.map { it.message })
        assertEquals("regel 1", user.adminReport(id.toLong()).log)
    }
}
