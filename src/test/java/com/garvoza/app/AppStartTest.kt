package com.garvoza.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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

/** The app as a person starts it, against the stand-in server that holds Eva's account. */
abstract class AppShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val server = StandInServer().start().also {
        System.setProperty("garvoza.server", it.baseUrl)
        runBlocking { ServerClient(app).login(it.baseUrl, "eva@example.nl", "geheim123", true, "Eva") }
    }

    @After fun stop() = server.stop()

    protected fun launch(route: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).apply { route?.let { putExtra(MainActivity.EXTRA_ROUTE, it) } })

    /** Waits in real time too: the server answers on another thread. */
    protected fun ComposeTestRule.waitFor(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            waitForIdle()
            if (onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) return
            check(System.currentTimeMillis() < end) { "\"$text\" not shown" }
            Thread.sleep(50)
        }
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingTest : AppShellTest() {
    @Test fun aWrongPasswordShowsTheServersErrorTheRightOneReachesTheTabs() {
        ServerClient(app).logout()
        launch().use {
            rule.waitFor("Welkom")
            rule.onNodeWithText("E-mail").performTextInput("eva@example.nl")
            rule.onNodeWithText("Wachtwoord").performTextInput("fout-wachtwoord")
            rule.onNodeWithText("Inloggen").performClick()
            rule.waitFor("⚠ Onjuist e-mailadres of wachtwoord.")
            rule.onNodeWithText("Wachtwoord").performTextClearance()
            rule.onNodeWithText("Wachtwoord").performTextInput("geheim123")
            rule.onNodeWithText("Inloggen").performClick()
            rule.waitFor("In welke taal zijn de kaarten die je scant?")
            rule.onNodeWithText("Japans").performClick()
            rule.onNodeWithText("Verder").performClick()
            rule.onNodeWithText("Beginnen").performClick()
            rule.waitFor("Inventaris")
            assertEquals("ja", SettingsStore(app).load().scanLanguage)
        }
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest : AppShellTest() {
    init { SettingsStore(app).let { it.save(it.load().copy(onboardingDone = true)) } }

    @Test fun startsOnTheInventoryAndSwitchesTabs() {
        launch().use {
            rule.waitFor("Inventaris")
            rule.onNodeWithText("Instellingen").performClick()
            rule.waitFor("Account & synchronisatie")
        }
    }

    @Test fun deepLinksOpenTheirScreens() {
        launch("admin").use { rule.waitFor("Beheer") }
        launch("reprice").use { rule.waitFor("Inventaris") }
    }
}
