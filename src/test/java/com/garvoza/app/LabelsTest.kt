package com.garvoza.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.data.LabelSize
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.util.Stickers
import com.garvoza.stubs.PdfDocumentStandIn
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun card(quantity: Int = 3, nlLowest: Double? = null, askingPrice: Double? = null) = InventoryItem(
    cardId = null, name = "Pikachu", setName = "Base", setCode = "BS", number = "58/102", imageUrl = null,
    photoPath = null, cardmarketUrl = null, cardmarketRedirectUrl = null, condition = "NM", language = "English",
    quantity = quantity, graded = false, grader = null, grade = null, purchasePrice = 10.0, notes = "",
    nlLowest = nlLowest, askingPrice = askingPrice,
)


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
}
