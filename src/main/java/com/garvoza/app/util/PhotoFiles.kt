package com.garvoza.app.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PhotoFiles {
    /** Copies a picked image (content Uri) into filesDir/photos and returns the copy. */
    suspend fun importFromGallery(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "photos").apply { mkdirs() }
        val file = File(dir, "gallery_${UUID.randomUUID()}.jpg")
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Kan $uri niet openen")
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        file
    }
}
