/*
 * Shared helpers for the app's Robolectric tests: a rule chain that registers the Compose host
 * activity, a polling wait, and builders for a stock inventory item and for saving it. waitFor is
 * the centre of it. runAndWait and stock both start work that only moves on while the main looper
 * is idled, so they poll through waitFor instead of blocking. viewModel builds the view model
 * directly, with no activity, for tests that drive screens through a bare compose rule.
 */
package com.garvoza.app

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.ui.AppViewModel
import java.time.Duration
import kotlinx.coroutines.launch
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** createComposeRule's host activity is not in the app's manifest: register it before the rule starts it. */
fun withHostActivity(compose: ComposeContentTestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The IfNotPresent call leaves an already known activity alone, so this rule can run
        // before every test without adding duplicate entries.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)

/** Runs [block] in the view model's scope and waits for it (runBlocking on the main thread would hold the repositories' locks). */
fun AppViewModel.runAndWait(block: suspend () -> Unit) {
    var done = false
    // viewModelScope runs on the main dispatcher, and waitFor reads done on that same thread
    // between looper turns, so a plain var is enough; if block throws, done never becomes true and
    // the wait ends in "timed out" after 60 s.
    viewModelScope.launch { block(); done = true }
    waitFor { done }
}

/** The app's view model, as the app creates it (the host application has started WorkManager). */
fun viewModel(app: Application): AppViewModel = AppViewModel(app)

/** Runs the main looper (the view model's work, the WebView stand-in) and waits in real time until [done] holds, for at most 60 s. */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 60_000
    while (!done()) {
        // The deadline uses wall time, not the looper's clock, because each idleFor moves the
        // shadow clock on by 100 ms whatever real time has passed.
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The short real sleep lets work on other threads, such as IO dispatchers, progress
        // between looper turns.
        Thread.sleep(2)
    }
}

/** The tests' stock item; other fields through copy(). */
fun card(name: String = "Pikachu", quantity: Int = 3, nlLowest: Double? = null, askingPrice: Double? = null, purchasePrice: Double? = 10.0) =
    InventoryItem(
        cardId = null, name = name, setName = "Base", setCode = "BS", number = "58/102", imageUrl = null,
        photoPath = null, cardmarketUrl = null, cardmarketRedirectUrl = null, condition = "NM", language = "English",
        quantity = quantity, graded = false, grader = null, grade = null, purchasePrice = purchasePrice, notes = "",
        nlLowest = nlLowest, askingPrice = askingPrice,
    )

/** Saves [item] through the view model, as the item form does, and waits until it is in stock. */
fun AppViewModel.stock(item: InventoryItem): InventoryItem {
    saveItem(item)
    // saveItem only starts the save, so the wait is on the item appearing; returning the same item
    // lets callers use its id.
    waitFor { this.item(item.id) != null }
    return item
}
