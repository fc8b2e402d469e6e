/*
 * Nothing drawn on a page's canvas reaches the output: every page is written blank, unlike
 * Android's PdfDocument, which records the drawing into the PDF.
 */
package com.garvoza.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the platform's PDF writer (a renderer: not rebuilt), which has no engine under
 * Robolectric. As a shadow of PdfDocument (@Config(shadows = [PdfDocumentStandIn::class])) it hands
 * each page a canvas of the page's size, keeps the finished pages, and writes a plain PDF with one
 * blank page of that size per finished page.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info),
    )

    @Implementation
    fun finishPage(page: PdfDocument.Page) { pages += page.info }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.toList()

    @Implementation
    fun writeTo(out: OutputStream) {
        val kids = pages.indices.joinToString(" ") { "${it + 3} 0 R" }
        val text = buildString {
            append("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n")
            append("2 0 obj << /Type /Pages /Kids [$kids] /Count ${pages.size} >> endobj\n")
            pages.forEachIndexed { i, p ->
                append("${i + 3} 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.pageWidth} ${p.pageHeight}] >> endobj\n")
            }
            append("trailer << /Root 1 0 R /Size ${pages.size + 3} >>\n%%EOF\n")
        }
        out.write(text.toByteArray())
    }

    @Implementation
    fun close() {}
}
