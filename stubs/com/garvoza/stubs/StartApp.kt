package com.garvoza.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvoza.app.MainActivity
import com.garvoza.stubs.server.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app in its host, Robolectric. Starts MainActivity, with
 * the deep link of -Dgarvoza.route (admin, reprice) when given, with the stand-in server running
 * (the login form offers its address) and the outside hosts' stand-ins, lets it settle, writes
 * target/screenshots/start.png and prints the texts shown, then stops. Not a test: surefire runs
 * it only when named with -Dtest=StartApp.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val server = StandInServer().start()
        val hosts = StandIns.start()
        System.setProperty("garvoza.server", server.baseUrl)
        println("Stand-in server: ${server.baseUrl}")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("garvoza.route")?.let { intent.putExtra(MainActivity.EXTRA_ROUTE, it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
                file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen: ${file.absolutePath}")
            }
            println("Texts shown:")
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
        server.stop()
        hosts.stop()
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
