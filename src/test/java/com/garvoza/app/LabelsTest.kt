package com.garvoza.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.data.LabelSize
import com.garvoza.app.ui.AppViewModel
import com.garvoza.app.util.Stickers
import com.garvoza.stubs.FicheroPrinterStandIn
import com.garvoza.stubs.PdfDocumentStandIn
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class LabelsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun stickerCarriesTheItemsQrCode() {
        val item = card()
        val bmp = Stickers.render(item, LabelSize.L50x30, "Kaartenhoek", 20.0)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        assertEquals("VT1:${item.id}", qr.text)
    }

    @Config(shadows = [PdfDocumentStandIn::class])
    @Test fun sheetPdfHasOnePagePer21Stickers() {
        Stickers.shareSheetPdf(app, listOf(card(quantity = 11), card(quantity = 11)), "", 20.0, onePerItem = false)
        val pdf = File(app.cacheDir, "exports/stickers.pdf").readText()
        assertEquals(2, Regex("/Type /Page ").findAll(pdf).count())
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.parse("content://com.garvoza.app.fileprovider/exports/stickers.pdf"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    private fun printOn(printer: FicheroPrinterStandIn, vm: AppViewModel, quantity: Int): List<String> {
        val messages = mutableListOf<String>()
        CoroutineScope(Dispatchers.Unconfined).launch { vm.messages.collect { messages += it } }
        val item = card(quantity = quantity)
        vm.saveItem(item)
        vm.updateSettings(vm.settings.copy(labelSize = LabelSize.F14x30, ficheroDensity = 2))
        waitFor { vm.item(item.id) != null }
        vm.printFichero(listOf(item), perCopy = true, onlyNew = false)
        waitFor { vm.printStatus == null }
        return messages
    }

    @Test fun printSendsOneRasterPerCopyAndMarksThePrint() {
        val printer = FicheroPrinterStandIn(app)
        val vm = viewModel(app)
        assertEquals("3 labels geprint.", printOn(printer, vm, quantity = 3).last())
        // 30 mm at 8 dots per mm: 240 rows of 12 bytes each.
        assertEquals(List(3) { 240 * 12 }, printer.rasters.map { it.size })
        assertTrue(printer.received.any { it.contentEquals(byteArrayOf(0x10, -1, 0x10, 0x00, 2)) })
        waitFor { vm.items.value.single().labelPrintedCount == 3 }
    }

    @Test fun printerWithoutLabelsEndsInTheCodesMessage() {
        val printer = FicheroPrinterStandIn(app, status = 0x04)
        assertEquals("Printen mislukt: Er zitten geen labels in de printer.", printOn(printer, viewModel(app), 1).last())
        assertTrue(printer.rasters.isEmpty())
    }
}
