/*
 * getClient here ignores its options and returns one shared recognizer that never reads pixels:
 * unlike ML Kit, which recognizes the image's text, it answers with pageText, or bandText when the
 * image is wider than tall, and no text blocks.
 */
package com.garvoza.stubs.mlkit

import android.graphics.Bitmap
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * STAND-IN for ML Kit's on-device text recognition, used under Robolectric only (registered in
 * src/test/resources/robolectric.properties). The recognition model runs on a device, not on the
 * JVM, so this shadow of TextRecognition.getClient hands out a recognizer that "reads" the text a
 * test put in [pageText] and [bandText]: a strip wider than tall (the bottom band) reads as
 * [bandText], any other image as [pageText].
 */
@Implements(TextRecognition::class)
class ShadowTextRecognition {
    companion object {
        @JvmStatic var pageText = ""
        @JvmStatic var bandText = ""

        @Implementation
        @JvmStatic
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = StandInRecognizer
    }

    private object StandInRecognizer : TextRecognizer {
        private fun read(width: Int, height: Int): Task<Text> =
            Tasks.forResult(Text(if (width > height) bandText else pageText, emptyList<Any>()))

        override fun process(image: InputImage): Task<Text> = read(image.width, image.height)
        override fun process(bitmap: Bitmap, rotationDegrees: Int): Task<Text> = read(bitmap.width, bitmap.height)
        override fun process(image: MlImage): Task<Text> = read(image.width, image.height)
        override fun process(image: Image, rotationDegrees: Int): Task<Text> = read(image.width, image.height)
        override fun process(image: Image, rotationDegrees: Int, matrix: android.graphics.Matrix): Task<Text> =
            read(image.width, image.height)
        override fun process(buffer: ByteBuffer, width: Int, height: Int, rotationDegrees: Int, format: Int): Task<Text> =
            read(width, height)
        override fun getDetectorType(): Int = Detector.TYPE_TEXT_RECOGNITION
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        override fun close() {}
    }
}
