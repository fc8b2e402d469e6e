/*
 * UI tests of the settings tab in the launched app. Values typed on screen must be stored, so that
 * a new view model reads them back. A report filed from the dialog must reach the server with its
 * message, contact and user. UpdatePromptTest points the update check at a server with a higher
 * version code and checks the prompt and its download intent. It then checks that a server with an
 * equal version code leaves no prompt. Both classes call onboarded() in init, before any launch.
 */
package com.garvoza.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvoza.app.net.ServerClient
import com.garvoza.app.ui.AppViewModel
import com.garvoza.app.ui.checkForUpdateTask
import com.garvoza.stubs.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The settings tab and its problem report, in the app as a person starts it. Robolectric's default
 * screen: with a size qualifier, a text field in a dialog never lets Compose idle (robolectric issue 8460).
 */
@RunWith(AndroidJUnit4::class)
class SettingsTabTest : AppShellTest() {
    init { onboarded() }

    private fun openSettings() {
        rule.waitFor("Inventaris")
        rule.onNodeWithText("Instellingen").performClick()
        // Waiting for this heading makes sure the tab has switched before its nodes are looked up.
        rule.waitFor("Account & synchronisatie")
    }

    @Test fun settingsChangedOnScreenSurviveANewViewModel() {
        launch().use {
            openSettings()
            // Matching both the label and a set-text action picks the field itself; the decimal
            // comma in "37,5" must be read back as 37.5.
            rule.onNode(hasText("Opslag %") and hasSetTextAction()).performScrollTo().performTextReplacement("37,5")
            // The first switch is the daily summary's.
            rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        }
        // A new AppViewModel over the same app must read the settings from storage, so the asserts
        // show they were written and not only held in memory.
        val again = AppViewModel(app).settings
        assertEquals(37.5, again.markupPercent, 1e-9)
        assertTrue(again.briefingOn)
    }

    @Test fun aProblemReportReachesTheServer() {
        launch().use {
            openSettings()
            // Scrolling first brings the entry into view on the default screen size before the
            // click.
            rule.onNodeWithText("Melder").performScrollTo().performClick()
            rule.onNodeWithText("Omschrijving").performTextInput("De scan vindt Pikachu niet")
            rule.onNodeWithText("Je naam of telefoonnummer (optioneel)").performTextInput("06 12345678")
            rule.onNodeWithText("Verstuur").performClick()
            // The report number 1 follows from a fresh server per test.
            rule.waitFor("Melding verstuurd (nr. 1). Bedankt!")
        }
        // The account becomes admin only after sending, so the report goes in as an ordinary
        // user's, and adminOverview can then read it back.
        server.setAdmin("eva@example.nl")
        val report = runBlocking { ServerClient(app).adminOverview() }.reports.single()
        // The user field combines the display name with the account's address.
        assertEquals(listOf("De scan vindt Pikachu niet", "06 12345678", "Eva <eva@example.nl>"),
            listOf(report.message, report.contact, report.user))
    }
}

/** The update prompt, against a stand-in that offers the next version over https on its own host. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class UpdatePromptTest : AppShellTest(
    StandInServer(versionCode = BuildConfig.VERSION_CODE + 1, versionName = "9.0", downloadScheme = "https"),
) {
    init { onboarded() }

    @Test fun aNewerVersionShowsThePromptAnEqualOneDoesNot() {
        launch().use { scenario ->
            rule.waitFor("Nieuwe versie: 9.0")
            rule.onNodeWithText("Downloaden").performClick()
            // nextStartedActivity takes the intent that the download button started.
            val download = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, download.action)
            assertEquals("https" + server.baseUrl.removePrefix("http") + "/download/GarvoZa.apk", download.dataString)

            // This second server reports the same version code as the build.
            val same = StandInServer(versionCode = BuildConfig.VERSION_CODE, downloadScheme = "https").start()
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            // The first server's prompt was on screen, so finding no prompt nodes afterwards shows
            // that the equal version clears it, not only that it never appears.
            runBlocking { checkForUpdateTask(same.baseUrl, vm) }
            same.stop()
            // waitForIdle lets the screen recompose from the view model before the nodes are
            // counted.
            rule.waitForIdle()
            assertEquals(0, rule.onAllNodes(hasText("Nieuwe versie", substring = true)).fetchSemanticsNodes().size)
        }
    }
}
