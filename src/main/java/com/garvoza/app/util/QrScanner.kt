package com.garvoza.app.util

import android.content.Context
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Wrapper around ML Kit's Code Scanner, limited to QR codes. A cancelled scan
 * reports null to onResult; failures report a message to onError.
 */
object QrScanner {

    fun scan(
        context: Context,
        onResult: (String?) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Limiting to QR also stops other barcode types from being returned.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        // A scanned code without a raw value also reports null, so null doesn't only mean
        // cancelled.
        GmsBarcodeScanning.getClient(context, options)
            .startScan()
            .addOnSuccessListener { barcode -> onResult(barcode.rawValue) }
            .addOnCanceledListener { onResult(null) }
            .addOnFailureListener { e -> onError(e.message ?: "Scannen mislukt") }
    }
}
