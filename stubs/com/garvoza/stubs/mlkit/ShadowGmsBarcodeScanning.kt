package com.garvoza.stubs.mlkit

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * STAND-IN for the code scanner of Google Play services, used under Robolectric only (registered
 * in src/test/resources/robolectric.properties). The real scanner opens the camera through Play
 * services; this shadow of GmsBarcodeScanning.getClient hands out a scanner that decodes the QR
 * code in the picture a test put in [cameraImage] with zxing. No picture is a cancelled scan.
 */
@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        @JvmStatic var cameraImage: Bitmap? = null

        /**
         * Context and options are ignored: only QR codes are read, whatever formats the options
         * allow, unlike ML Kit, which keeps to the formats set.
         */
        @Implementation
        @JvmStatic
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = StandInScanner
    }

    private object StandInScanner : GmsBarcodeScanner {
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()

        override fun startScan(): Task<Barcode> {
            val bmp = cameraImage ?: return Tasks.forCanceled()
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            val text = runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text }
                .getOrElse { return Tasks.forException(Exception("Geen QR-code gevonden")) }
            return Tasks.forResult(Barcode(QrSource(text)))
        }
    }

    /** What ML Kit reports of a QR code holding plain text. */
    private class QrSource(private val text: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        /**
         * Always plain text, even for content ML Kit would report as a URL, Wi-Fi or other typed
         * value.
         */
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getBoundingBox() = null
        override fun getCalendarEvent() = null
        override fun getContactInfo() = null
        override fun getDriverLicense() = null
        override fun getEmail() = null
        override fun getGeoPoint() = null
        override fun getPhone() = null
        override fun getSms() = null
        override fun getUrl() = null
        override fun getWifi() = null
        override fun getDisplayValue() = text
        override fun getRawValue() = text
        override fun getRawBytes() = text.toByteArray()
        override fun getCornerPoints() = null
    }
}
