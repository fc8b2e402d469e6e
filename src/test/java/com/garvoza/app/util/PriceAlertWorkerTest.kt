/*
 * Runs the price-alert worker directly against a repository seeded with two cards and checks the
 * notification it posts. The repository is filled before the worker runs. The worker is then run
 * twice through `run`, and the notification shade is cleared between the runs. The second run uses
 * unchanged data, so any notification it posts would show up as new.
 */
package com.garvoza.app.util

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import com.garvoza.app.MainActivity
import com.garvoza.app.card
import com.garvoza.app.data.InventoryRepository
import com.garvoza.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PriceAlertWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val standIns = StandIns.start()

    @After fun stop() = standIns.stop()

    @Test fun notifiesTheCardsOverTheAlertPercentAndNothingWhenNothingMoved() {
        // Granted first so the worker is allowed to post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            InventoryRepository(app).run {
                // The guide's trend is 98.50 for the Charizard ex and 0.35 for the Pikachu.
                upsert(card(askingPrice = 50.0).copy(name = "Charizard ex", idProduct = 733794L, purchasePrice = 20.0))
                upsert(card(askingPrice = 0.35).copy(idProduct = 733626L, purchasePrice = 0.1))
            }
        }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Builds a fresh worker on every call and runs `doWork` blocking, so each run finishes
        // before the next assertion.
        val run = { runBlocking { TestListenableWorkerBuilder<PriceAlertWorker>(app).build().doWork() } }
        run()
        val posted = shadowOf(manager).allNotifications.single()
        val text = posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        assertEquals("1 kaart is meer waard dan je prijs", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(text, text.startsWith("Charizard ex: nu ") && "Pikachu" !in text)
        // The notification's tap opens MainActivity on the repricing route.
        assertEquals("reprice", shadowOf(posted.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_ROUTE))
        // Clears the shade so any notification from the second run is all that remains.
        manager.cancelAll()
        run()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
