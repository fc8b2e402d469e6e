/*
 * Tests the app against its own server. It covers an expired subscription that blocks edits until
 * a trial is set, the admin screen listing a sent report, and the admin check posting one
 * notification per new report. ServerAppTest uses the server, rule, app and launch it inherits.
 * ViewModelSyncTest checks that the view model syncs on creation and after a local change. It
 * starts its own server and services per test instance and uses a second repository in its own
 * files directory as another device.
 */
package com.garvoza.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContextWrapper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestListenableWorkerBuilder
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.net.ServerClient
import com.garvoza.app.ui.AppViewModel
import com.garvoza.app.util.AdminCheckWorker
import com.garvoza.stubs.StandIns
import com.garvoza.stubs.server.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app against its own server: the subscription gate, the admin screen and the admin check. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ServerAppTest : AppShellTest() {
    private fun ActivityScenario<MainActivity>.viewModel(): AppViewModel {
        lateinit var vm: AppViewModel
        // onActivity runs the block on the main thread before returning, so vm is set when it is
        // read, and ViewModelProvider hands back the activity's existing view model rather than a
        // new one.
        onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    /** Eva is made an administrator after she logged in, has sent one problem report, and the app learns the flag by a sync. */
    private fun adminWithAReport() {
        server.setAdmin("eva@example.nl")
        runBlocking {
            // run makes one client the receiver of both calls; the sync comes after setAdmin, so
            // what it fetches already carries the admin flag.
            ServerClient(app).run { sendReport(JSONObject().put("message", "Scan vindt de kaart niet").put("log", "regel 1")); sync(InventoryRepository(app)) }
        }
    }

    @Test fun anExpiredAccountSeesItsStockButChangesItOnlyOnATrial() {
        val item = card()
        // The item goes straight into the repository before launch, so the app starts with it in
        // stock and no server call is involved.
        runBlocking { InventoryRepository(app).upsert(item) }
        launch().use { scenario ->
            rule.waitFor("Inventaris")
            val vm = scenario.viewModel()
            assertEquals(listOf("Pikachu"), vm.items.value.map { it.name })
            // With the subscription lapsed this delete is refused and the blocking message
            // appears; the item must still be there afterwards.
            vm.deleteItem(item.id)
            rule.waitFor("Je proefperiode of abonnement is afgelopen. Je voorraad blijft bewaard; aanpassen kan weer zodra je een abonnement kiest.")
            assertNotNull(vm.item(item.id))

            server.setSubscription("eva@example.nl", "trial", 10)
            // Any sync already running is let finish first, so syncNow starts one that sees the
            // trial set just above.
            waitFor { !vm.syncing }
            vm.syncNow()
            // access is nullable; only a known, unblocked access ends the wait, so null counts as
            // not yet.
            waitFor { vm.access?.blocked == false }
            vm.deleteItem(item.id)
            waitFor { vm.item(item.id) == null }
        }
    }

    @Test fun adminScreenListsUsersAndReportsAndOpensOne() {
        adminWithAReport()
        launch("admin").use {
            rule.waitFor("eva@example.nl")
            rule.onNodeWithText("Scan vindt de kaart niet").performClick()
            rule.waitFor("Melding #1")
            rule.onNodeWithText("regel 1", substring = true).assertExists()
        }
    }

    @Test fun adminCheckPostsANewReportOnceAndItsTapOpensTheAdminScreen() {
        adminWithAReport()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Each call builds a new worker, so whatever stops the second run from posting again is
        // kept outside the worker instance.
        val check = { runBlocking { TestListenableWorkerBuilder<AdminCheckWorker>(app).build().doWork() } }
        check()
        // single fails if the first run posted no notification or more than one.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("1 nieuwe foutmelding", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Cancelling empties the list, so an empty list after the second run proves it posted
        // nothing for the same report.
        manager.cancelAll()
        check()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // savedIntent is the intent the notification's PendingIntent would start; launching
        // MainActivity with it must end on the admin screen.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent).use { rule.waitFor("Beheer") }
    }
}

@RunWith(RobolectricTestRunner::class)
class ViewModelSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Both services start when JUnit builds the test instance, once per test method, and stop in
     * stop() after it.
     */
    private val standIns = StandIns.start()
    private val server = StandInServer().start()

    @After fun stop() { server.stop(); standIns.stop() }

    @Test fun syncsOnStartAndAfterAChange() {
        val tablet = ServerClient(app)
        val tabletDir = File(app.filesDir, "tablet").apply { mkdirs() }
        // Only getFilesDir is overridden, so this repository keeps its files in the "tablet"
        // folder, apart from the app's own, like a second device.
        val tabletRepo = InventoryRepository(object : ContextWrapper(app) { override fun getFilesDir() = tabletDir })
        val charizard = card().copy(name = "Charizard")
        runBlocking {
            tablet.login(server.baseUrl, "dirk@example.nl", "geheim123", true, "Dirk")
            server.setSubscription("dirk@example.nl", "trial", 10)
            tabletRepo.upsert(charizard)
            tablet.sync(tabletRepo)
            ServerClient(app).login(server.baseUrl, "dirk@example.nl", "geheim123", false, "")
        }
        // Building the view model starts its first sync, and that sync brings the tablet's item
        // down.
        val vm = viewModel(app)
        // The start's sync is over before the change: a change made while a sync runs waits for the next one.
        waitFor { vm.item(charizard.id) != null && !vm.syncing }
        // A change alone, with no "sync now", reaches the other device.
        val pikachu = card()
        vm.saveItem(pikachu)
        // The tablet syncs on every turn of the wait until the change arrives, since the view
        // model pushes it at a moment of its own.
        waitFor { runBlocking { tablet.sync(tabletRepo) }; tabletRepo.get(pikachu.id) != null }
    }
}
