package com.garvoza.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvoza.app.data.SettingsStore
import com.garvoza.app.net.ServerClient
import com.garvoza.stubs.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer().start()

    @After fun stop() = server.stop()

    /** Signed in and past onboarding, as after a first start. */
    private fun signedIn() = runBlocking {
        ServerClient(app).login(server.baseUrl, "eva@example.nl", "geheim123", true, "Eva")
        SettingsStore(app).let { it.save(it.load().copy(onboardingDone = true)) }
    }

    private fun launch(route: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).apply { route?.let { putExtra(MainActivity.EXTRA_ROUTE, it) } })

    /** Waits in real time too: the server answers on another thread. */
    private fun waitFor(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            rule.waitForIdle()
            if (rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) return
            check(System.currentTimeMillis() < end) { "\"$text\" not shown in " + rule.onRoot().printToString(9) }
            Thread.sleep(50)
        }
    }

    @Test fun onboardingRefusesAWrongPasswordThenReachesTheTabs() {
        runBlocking { ServerClient(app).apply { login(server.baseUrl, "eva@example.nl", "geheim123", true, "Eva"); logout() } }
        launch().use {
            waitFor("Welkom")
            rule.onNodeWithText("E-mail").performTextInput("eva@example.nl")
            rule.onNodeWithText("Wachtwoord").performTextInput("fout-wachtwoord")
            rule.onNodeWithText("Inloggen").performClick()
            waitFor("⚠ Onjuist e-mailadres of wachtwoord.")
            rule.onNodeWithText("Wachtwoord").performTextClearance()
            rule.onNodeWithText("Wachtwoord").performTextInput("geheim123")
            rule.onNodeWithText("Inloggen").performClick()
            waitFor("In welke taal zijn de kaarten die je scant?")
            rule.onNodeWithText("Japans").performClick()
            rule.onNodeWithText("Verder").performClick()
            rule.onNodeWithText("Beginnen").performClick()
            waitFor("Inventaris")
            assertEquals("ja", SettingsStore(app).load().scanLanguage)
        }
    }

    @Test fun startsOnTheInventoryAndSwitchesTabs() {
        signedIn()
        launch().use {
            waitFor("Inventaris")
            rule.onNodeWithText("Instellingen").performClick()
            waitFor("Account & synchronisatie")
        }
    }

    @Test fun deepLinksOpenTheirScreens() {
        signedIn()
        launch("admin").use { waitFor("Beheer") }
        launch("reprice").use { waitFor("Inventaris") }
    }
}
