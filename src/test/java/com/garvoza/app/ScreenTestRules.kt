package com.garvoza.app

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.ui.AppViewModel
import kotlinx.coroutines.launch
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** createComposeRule's host activity is not in the app's manifest: register it before the rule starts it. */
fun withHostActivity(compose: ComposeContentTestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)

/** A real view model on the test application, with WorkManager's test instance for its workers. */
fun testViewModel(): AppViewModel {
    val app = ApplicationProvider.getApplicationContext<Application>()
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    return AppViewModel(app)
}

/**
 * Waits for [condition] while running what the main looper has queued: work that the view model
 * launches resumes there after its file writes.
 */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Runs [block] in the view model's scope and waits for it (runBlocking on the main thread would hold the repositories' locks). */
fun AppViewModel.runAndWait(block: suspend () -> Unit) {
    var done = false
    viewModelScope.launch { block(); done = true }
    awaitMain { done }
}

fun stockItem(name: String, quantity: Int = 1, value: Double? = null, purchase: Double? = null, asking: Double? = null) =
    InventoryItem(
        cardId = name, name = name, setName = "Set", number = "1", imageUrl = null, photoPath = null,
        cardmarketUrl = null, cardmarketRedirectUrl = null, condition = "NM", language = "English",
        quantity = quantity, graded = false, grader = null, grade = null, purchasePrice = purchase, notes = "",
        nlLowest = value, askingPrice = asking,
    )
