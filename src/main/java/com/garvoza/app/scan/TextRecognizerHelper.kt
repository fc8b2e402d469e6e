package com.garvoza.app.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the printed text of a card photo with ML Kit's on-device text recognition. */
object TextRecognizerHelper {
    /** [text] is the whole photo; [bandText] is its bottom band, where set code and number are printed. */
    data class Result(val text: String, val bandText: String)

    /** Part of the photo's height, counted from the bottom, that is read a second time on its own. */
    private const val BAND = 0.2f
    /** Longest side the photo is decoded at; larger camera photos are sampled down. */
    private const val MAX_SIDE = 2048

    /**
     * Only the Latin model (com.google.mlkit:text-recognition) is in the build; the Japanese one
     * (text-recognition-japanese) is not, so [japaneseOcr] cards are read with the Latin model too.
     */
    suspend fun recognize(context: Context, uri: Uri, japaneseOcr: Boolean): Result = withContext(Dispatchers.IO) {
        val photo = upright(context, uri)
        val top = (photo.height * (1 - BAND)).toInt()
        val band = Bitmap.createBitmap(photo, 0, top, photo.width, photo.height - top)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            Result(read(recognizer, photo), read(recognizer, band))
        } finally {
            recognizer.close()
        }
    }

    // Tasks.await blocks, so this runs on the IO dispatcher only.
    private fun read(recognizer: TextRecognizer, bitmap: Bitmap): String =
        Tasks.await(recognizer.process(bitmap, 0)).text

    /** The photo decoded at most [MAX_SIDE] px on its longest side and turned upright by its EXIF orientation. */
    private fun upright(context: Context, uri: Uri): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("Foto kon niet worden gelezen.")
        val orientation = runCatching {
            resolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }
        }.getOrNull()
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
    }
}
