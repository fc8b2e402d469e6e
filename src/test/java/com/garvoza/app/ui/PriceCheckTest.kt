package com.garvoza.app.ui

import com.garvoza.app.waitFor
import com.garvoza.app.withHostActivity
import android.app.Application
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garvoza.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The price check with the real view model against the stand-in card database and market pages. */
@RunWith(RobolectricTestRunner::class)
class PriceCheckTest {
    private lateinit var standIns: StandIns
    private lateinit var vm: AppViewModel

    /**
     * Not annotated as a rule itself; it runs only through the chain from `withHostActivity`,
     * which is the one registered rule.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = withHostActivity(compose)

    @Before fun start() {
        standIns = StandIns.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        vm = AppViewModel(app)
        vm.reader.attach(WebView(app))
    }

    @After fun stop() = standIns.stop()

    @Test fun searchPickReadsFilteredOffersAndTrendThenClears() {
        compose.setContent { PriceCheckScreen(vm) }
        compose.onNodeWithText("Naam").performTextInput("Pikachu")
        compose.onNodeWithText("Land verkoper").performClick()
        compose.onNodeWithText("Alle landen").performClick()
        compose.onNodeWithText("Taal").performClick()
        compose.onNodeWithText("English").performClick()
        // The lower price bound is typed with a decimal comma.
        compose.onNodeWithText("Vanaf prijs").performTextInput("0,2")
        // Scrolls the form's scrollable container until the search button is on screen before
        // clicking it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Zoeken"))
        compose.onNodeWithText("Zoeken").performClick()
        waitFor { vm.pcSearched && !vm.pcBusy }
        // Compared as a set, so the order in which candidates come back does not matter.
        assertEquals(setOf("tcgdex:sv03.5-025", "tcgdex:base1-58", "tcgdex:sv04.5-131"), vm.pcCandidates.map { it.id }.toSet())

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("151"))
        // The candidate is picked by its set name, which the other two candidates do not show.
        compose.onNodeWithText("151").performClick()
        // Selection, the end of the busy state and the trend arrive separately, so all three are
        // awaited before the listings are read.
        waitFor { vm.pcSelected != null && !vm.pcBusy && vm.pcTrend != null }
        // English NM or better from 0.20: the LP and the French EX offers fall out
        assertEquals(listOf(0.3, 1.1), vm.pcListings.map { it.price })
        assertEquals(0.35, vm.pcTrend!!, 1e-9)
        // The last market URL read is checked to carry the picked card's product id.
        assertTrue(vm.pcLastUrl!!.contains("idProduct=733626"))

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Andere kaart kiezen"))
        // Choosing another card clears the selection and listings straight away, so these
        // assertions need no wait.
        compose.onNodeWithContentDescription("Andere kaart kiezen").performClick()
        assertNull(vm.pcSelected)
        assertTrue(vm.pcListings.isEmpty())
    }
}
