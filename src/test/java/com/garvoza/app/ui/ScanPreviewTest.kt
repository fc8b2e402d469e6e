package com.garvoza.app.ui

import com.garvoza.app.waitFor
import com.garvoza.app.withHostActivity
import android.app.Application
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.scan.CardTextParser
import com.garvoza.stubs.StandIns
import com.garvoza.stubs.mlkit.ShadowTextRecognition
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** From a photo or typed fields to a card in stock or in a purchase order, with the real view model. */
@RunWith(RobolectricTestRunner::class)
class ScanPreviewTest {
    private lateinit var standIns: StandIns
    private lateinit var app: Application
    private lateinit var vm: AppViewModel
    /**
     * Filled by the Unconfined collector started in `start`; the photo test reads its last entry.
     */
    private val messages = mutableListOf<String>()
    private lateinit var collecting: Job

    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = withHostActivity(compose)

    @Before fun start() {
        standIns = StandIns.start()
        app = ApplicationProvider.getApplicationContext()
        vm = AppViewModel(app)
        vm.reader.attach(WebView(app))
        collecting = CoroutineScope(Dispatchers.Unconfined).launch { vm.messages.collect { messages += it } }
    }

    @After fun stop() {
        collecting.cancel()
        standIns.stop()
    }

    @Test fun typedFieldsFindTheCardAndThePreviewAddsItToStockWithTheChosenOptions() {
        // Both composables share one tree, so tapping a candidate opens the dialog where the test
        // can reach it.
        compose.setContent { ScanScreen(vm); CardPreviewDialog(vm) }
        compose.onNodeWithText("Setcode").performTextInput("MEW")
        compose.onNodeWithText("Nummer").performTextInput("199")
        compose.onNodeWithText("Zoeken").performClick()
        waitFor { vm.scanSearched && !vm.scanBusy }
        assertEquals("tcgdex:sv03.5-199", vm.scanCandidates.first().id)

        compose.onNodeWithText("Charizard ex").performClick()
        // Picking a candidate loads the preview, and changing the condition reloads it. Hence the
        // second wait before the fields are edited.
        waitFor { vm.preview?.loading == false }
        compose.onNodeWithText("Conditie (minimaal)").performScrollTo().performClick()
        compose.onNodeWithText("EX – Excellent").performClick()
        waitFor { vm.preview?.loading == false }
        // Matching on the label plus a set-text action picks the editable field, not other nodes
        // that show the same word.
        compose.onNode(hasText("Aantal") and hasSetTextAction()).performTextReplacement("2")
        compose.onNode(hasText("Inkoop") and hasSetTextAction()).performTextReplacement("50")
        // The comma-typed asking price is stored as 120.5.
        compose.onNode(hasText("Vraagprijs") and hasSetTextAction()).performTextReplacement("120,50")
        compose.onNodeWithText("Label-code (optioneel)").performTextReplacement("B7")
        compose.onNodeWithText("Toevoegen").performClick()
        waitFor { vm.preview == null }

        val item = vm.items.value.single()
        assertEquals(listOf("Charizard ex", "EX", "B7"), listOf(item.name, item.condition, item.labelCode))
        assertEquals(Triple(2, 50.0, 120.5), Triple(item.quantity, item.purchasePrice, item.askingPrice))
        assertEquals(733794L, item.idProduct)
    }

    @Test fun aHandEnteredCardGoesIntoTheActivePurchaseOrder() {
        // The order must be in `orders` before the screen is composed; the test waits for it so
        // the dialog can add lines to it.
        val orderId = vm.newOrder("Beurs Utrecht")
        waitFor { vm.orders.value.any { it.id == orderId } }
        compose.setContent { ScanScreen(vm); CardPreviewDialog(vm) }
        compose.onNodeWithText("Setcode").performTextInput("PAF")
        compose.onNodeWithText("Nummer").performTextInput("054/091")
        compose.onNodeWithText("Naam").performTextInput("Charizard ex")
        // The card is added by hand from the typed fields, without any search. Setcode, number and
        // name are kept as typed, so "054/091" stays whole on the line.
        compose.onNodeWithText("Handmatig toevoegen").performClick()
        waitFor { vm.preview?.loading == false }
        compose.onNode(hasText("Aantal") and hasSetTextAction()).performTextReplacement("3")
        // Typed in rather than replaced, so the field must start empty for "2,50" to end as 2.5.
        compose.onNode(hasText("Inkoopprijs p/st") and hasSetTextAction()).performTextInput("2,50")
        compose.onNode(hasText("Vraag") and hasSetTextAction()).performTextReplacement("6")
        compose.onNodeWithText("Toevoegen aan inkooporder", substring = true).performClick()
        waitFor { vm.orders.value.single { it.id == orderId }.lines.isNotEmpty() }

        val line = vm.orders.value.single { it.id == orderId }.lines.single()
        assertEquals(listOf("Charizard ex", "PAF", "054/091"), listOf(line.name, line.setCode, line.number))
        assertEquals(Triple(3, 2.5, 6.0), Triple(line.quantity, line.ownPrice, line.askingPrice))
    }

    @Test fun aScoreTypedWithACommaIsStoredWithADotWhenTheSlabIsSwitchedOn() {
        compose.setContent { ScanScreen(vm); CardPreviewDialog(vm) }
        compose.onNodeWithText("Naam").performTextInput("Charizard ex")
        compose.onNodeWithText("Handmatig toevoegen").performClick()
        waitFor { vm.preview?.loading == false }
        // the section's switches in order: slab, 1st edition, reverse holo
        val slab = compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Slab (gegradeerd)")))[0]
        slab.performScrollTo().performClick()
        compose.onNode(hasText("Score") and hasSetTextAction()).performTextInput("9,5")
        // Switching the slab off and on again shows that the typed score survives the round trip.
        // It is kept with a dot in place of the comma.
        slab.performClick()
        waitFor { vm.preview?.loading == false }
        slab.performClick()
        waitFor { vm.preview?.loading == false }
        assertEquals("9.5", vm.preview!!.options.grade)
        // While the slab is on, the prices section is not shown.
        compose.onNodeWithText("Prijzen voor", substring = true).assertDoesNotExist()
    }

    @Test fun aJapaneseCardOfALaterSpeciesIsFoundUnderItsEnglishName() {
        // With Japanese as the scan language, setcode SV2a number 150 resolves to the card's
        // English name.
        vm.updateSettings { copy(scanLanguage = "ja") }
        compose.setContent { ScanScreen(vm) }
        compose.onNodeWithText("Setcode").performTextInput("SV2a")
        compose.onNodeWithText("Nummer").performTextInput("150")
        compose.onNodeWithText("Zoeken").performClick()
        waitFor { vm.scanSearched && !vm.scanBusy }
        assertEquals(listOf("Mewtwo"), vm.scanCandidates.map { it.name })
    }

    /** Native graphics: the scan tab decodes the photo for its thumbnail from the file. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aPhotoGoesThroughTextRecognitionToTheMessageTheParserLeaves() {
        // The text-recognition shadow returns these fixed texts, one for the whole page and one
        // for the band, whatever image it is given.
        ShadowTextRecognition.pageText = "Charizard ex\nHP 330\nBrave Wing"
        ShadowTextRecognition.bandText = "MEW 199/165"
        val photo = File(app.filesDir, "card.png")
        // A blank 300×420 image is enough, since the shadow ignores the pixels. The file is needed
        // only because the scan tab decodes it for its thumbnail.
        ImageIO.write(BufferedImage(300, 420, BufferedImage.TYPE_INT_RGB), "png", photo)

        compose.setContent { ScanScreen(vm) }
        vm.onPhotoTaken(photo.absolutePath)
        // Waits for the recognition message and for the busy state to end, so the photo path and
        // candidates are final.
        waitFor { messages.any { it.startsWith("Herkennen") } && !vm.scanBusy }

        // CardTextParser's patterns are emptied, so reading the recognized text fails the same way.
        val failure = runCatching { CardTextParser.parse(ShadowTextRecognition.pageText) }.exceptionOrNull()!!
        assertEquals("Herkennen mislukt: ${failure.message}", messages.last())
        assertEquals(photo.absolutePath, vm.scanPhotoPath)
        assertTrue(vm.scanCandidates.isEmpty())
    }
}
