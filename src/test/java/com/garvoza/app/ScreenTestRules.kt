package com.garvoza.app

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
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

/** Runs [block] in the view model's scope and waits for it (runBlocking on the main thread would hold the repositories' locks). */
fun AppViewModel.runAndWait(block: suspend () -> Unit) {
    var done = false
    viewModelScope.launch { block(); done = true }
    waitFor { done }
}

fun stockItem(name: String, quantity: Int = 1, value: Double? = null, purchase: Double? = null, asking: Double? = null) =
    InventoryItem(
        cardId = name, name = name, setName = "Set", number = "1", imageUrl = null, photoPath = null,
        cardmarketUrl = null, cardmarketRedirectUrl = null, condition = "NM", language = "English",
        quantity = quantity, graded = false, grader = null, grade = null, purchasePrice = purchase, notes = "",
        nlLowest = value, askingPrice = asking,
    )
