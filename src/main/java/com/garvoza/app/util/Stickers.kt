/*
 * Renders an inventory item as a sticker and hands it on as a PNG share, a print job or a
 * multi-page PDF sheet, and turns scanned QR text back into an item id. Each output path builds a
 * canvas of some pixel size and calls drawSticker, which paints the QR code and then a text layout
 * chosen by LabelStyle, with fitSize, ellipsize and wrap keeping text inside the free width. The
 * text helpers set textSize on the Paint they are given, so drawSticker sets size and typeface
 * again before each draw. The export paths write into a cache subfolder and share the file through
 * FileProvider.
 */
package com.garvoza.app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import androidx.print.PrintHelper
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.garvoza.app.data.CONDITION_ANY
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.LabelSize
import com.garvoza.app.data.LabelStyle
import java.io.File
import java.io.FileOutputStream

/**
 * Sticker / label rendering: a bitmap of a label (name, condition, EUR price,
 * shop name + QR code) that can be shared as PNG, as an A4 PDF sheet, or sent
 * to the print dialog. The QR encodes "VT1:<itemId>" for the in-app scanner.
 */
object Stickers {

    private const val QR_PREFIX = "VT1:"

    /**
     * Pairs with parseQr: for any id, parseQr(qrContent(item)) gives back item.id.
     */
    fun qrContent(item: InventoryItem): String = QR_PREFIX + item.id
    /**
     * Example: "  " + QR_PREFIX + "abc  " is trimmed and gives "abc"; null, or text without the
     * prefix, gives null, so foreign QR codes map to no item.
     */
    fun parseQr(text: String?): String? {
        val t = text?.trim() ?: return null
        return if (t.startsWith(QR_PREFIX)) t.removePrefix(QR_PREFIX) else null
    }

    private fun qrBitmap(content: String, sizePx: Int): Bitmap {
        // Margin 0 lets the modules fill the whole target rect; the white padding drawSticker
        // leaves around the rect serves as the quiet zone.
        val hints = mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        // Copies the bit matrix into ARGB pixels row by row (index y * size + x), black for set
        // modules and white otherwise.
        val pixels = IntArray(sizePx * sizePx)
        for (y in 0 until sizePx) for (x in 0 until sizePx) {
            pixels[y * sizePx + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
    }

    /**
     * Second sticker line: the card number (only with [showNumber] = true)
     * followed by the state line (grade / raw condition, language,
     * 1st Edition, Reverse Holo), joined with " · ". Blank parts are skipped;
     * if nothing is left the line is blank.
     */
    private fun conditionLine(item: InventoryItem, showCondition: Boolean = true, showNumber: Boolean = true): String {
        val parts = buildList {
            if (showNumber) add(item.codeLabel)
            add(stateLine(item, showCondition))
        }
        // Example: code label "12/100" with state "NM · EN" gives "12/100 · NM · EN"; with
        // showNumber false, only the state part is left.
        return parts.filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** The variant bits only (no card number) — grade / raw condition, language, 1st Ed., RH. */
    private fun stateLine(item: InventoryItem, showCondition: Boolean): String {
        // A non-null grade label wins over the raw condition, and the condition is left out when
        // it equals CONDITION_ANY.
        val first = item.gradeLabel
            ?: if (showCondition && item.condition != CONDITION_ANY) item.condition else ""
        // Only the first two letters are shown, uppercased, e.g. "de" becomes "DE"; with
        // showCondition false, the language is dropped too.
        val lang = if (showCondition) item.language.take(2).uppercase() else ""
        return listOf(first, lang,
            if (item.firstEdition) "1st" else "",
            if (item.reverseHolo) "RH" else ""
        ).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** Draws one sticker into (0,0,w,h): QR plus text block, layout per [style]. */
    private fun drawSticker(
        canvas: Canvas,
        item: InventoryItem,
        w: Float,
        h: Float,
        shopName: String,
        markupPercent: Double,
        style: LabelStyle = LabelStyle.FULL,
        qrRight: Boolean = false,
        showCondition: Boolean = true,
        showNumber: Boolean = true
    ) {
        // A new ARGB bitmap starts transparent, so the white fill gives the PNG and the printout a
        // solid background.
        canvas.drawRect(0f, 0f, w, h, Paint().apply { color = Color.WHITE })
        // All layout scales with the height. Example: h = 96 gives pad 6.72 and a square QR of
        // 82.56; with qrRight and w = 400 it starts at x = 310.72.
        val pad = h * 0.07f
        val qrSize = h - pad * 2
        val qrX = if (qrRight) w - pad - qrSize else pad

        // The QR is rendered at 300 px and scaled into the rect; turning off filtering keeps
        // module edges hard rather than blurred.
        canvas.drawBitmap(qrBitmap(qrContent(item), 300), null,
            RectF(qrX, pad, qrX + qrSize, pad + qrSize),
            Paint().apply { isFilterBitmap = false })
        if (style == LabelStyle.QR_ONLY) return

        // The text column sits on the side away from the QR, with a gap of 1.2 × pad between the
        // two.
        val textLeft = if (qrRight) pad else pad + qrSize + pad * 1.2f
        val textRight = if (qrRight) qrX - pad * 1.2f else w - pad
        val maxWidth = textRight - textLeft

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        var y = pad

        if (style == LabelStyle.PRICE_QR) {
            // Price as the bold hero, the label code right below it if set.
            val code = item.labelCode.trim()
            paint.typeface = Typeface.DEFAULT_BOLD
            val priceStr = euro(item.stickerPrice(markupPercent))
            // The price may take 45% of the height alone, or 38% when a code must fit below it;
            // fitSize only shrinks it further if it is too wide.
            val priceSize = fitSize(paint, priceStr, maxWidth, h * (if (code.isNotEmpty()) 0.38f else 0.45f))
            paint.textSize = priceSize
            val codeSize = if (code.isNotEmpty()) h * 0.16f else 0f
            val blockHeight = priceSize + if (code.isNotEmpty()) codeSize * 1.3f else 0f
            // Centres the price-plus-code block vertically. Example: h = 96 with a code and an
            // unshrunk price gives 36.48 + 15.36 × 1.3 ≈ 56.45 of height, so the block starts at ≈
            // 19.78 and the price baseline is at ≈ 52.6.
            val blockTop = (h - blockHeight) / 2f
            val priceY = blockTop + priceSize * 0.9f
            canvas.drawText(priceStr, textLeft, priceY, paint)
            if (code.isNotEmpty()) {
                paint.textSize = codeSize
                canvas.drawText(ellipsize(code, paint, maxWidth), textLeft, priceY + codeSize * 1.3f, paint)
            }
            return
        }

        if (style == LabelStyle.NAME_QR) {
            // Number/state lines at the bottom, shop and code at the top,
            // the name in the space between.
            paint.typeface = Typeface.DEFAULT_BOLD
            val infoLines = listOf(
                if (showNumber) item.codeLabel else "",
                stateLine(item, showCondition)
            ).filter { it.isNotBlank() }
            // All info lines share the smallest size that lets each of them fit, so they look
            // alike; with no lines it is 0.
            val infoSize = infoLines.map { fitSize(paint, it, maxWidth, h * 0.17f) }.minOrNull() ?: 0f
            paint.textSize = infoSize
            var yb = h - pad
            // Draws from the bottom up, so the last line sits on the bottom padding and earlier
            // lines stack above it.
            for (line in infoLines.reversed()) {
                canvas.drawText(line, textLeft, yb, paint)
                yb -= infoSize * 1.15f
            }
            // Undoes the last step of the loop to get the top line's baseline, then subtracts one
            // text height to reach its top; the name must stay 5% of h above that.
            val infoTop = yb + infoSize * 1.15f - infoSize
            val topLimit = infoTop - h * 0.05f

            // Shop left, code right — in one line, above the name.
            val code = item.labelCode.trim()
            if (shopName.isNotBlank() || code.isNotEmpty()) {
                paint.textSize = h * 0.15f
                y += paint.textSize
                var codeWidth = 0f
                if (code.isNotEmpty()) {
                    // When a shop name is present, the code gets at most 45% of the width and the
                    // shop name gets the rest, minus a pad gap.
                    val shown = ellipsize(code, paint, maxWidth * (if (shopName.isBlank()) 1f else 0.45f))
                    codeWidth = paint.measureText(shown)
                    canvas.drawText(shown, textLeft + maxWidth - codeWidth, y, paint)
                }
                if (shopName.isNotBlank()) {
                    val room = maxWidth - codeWidth - if (codeWidth > 0) pad else 0f
                    canvas.drawText(ellipsize(shopName, paint, room), textLeft, y, paint)
                }
                y += h * 0.04f
            }

            val nameRoom = topLimit - y
            paint.textSize = fitSize(paint, item.name, maxWidth, minOf(h * 0.28f, nameRoom * 0.9f))
            var nameLines = listOf(item.name)
            // If one line would shrink below 17% of h and there is room for two, the name switches
            // to two wrapped lines at min(0.2h, room / 2.2).
            if (paint.textSize < h * 0.17f && nameRoom > h * 0.36f) {
                paint.textSize = minOf(h * 0.2f, nameRoom / 2.2f)
                nameLines = wrap(item.name, paint, maxWidth, 2)
            }
            for (line in nameLines) {
                y += paint.textSize
                canvas.drawText(line, textLeft, y, paint)
                y += paint.textSize * 0.15f
            }
            return
        }

        // Other styles: shop top (left) + code (right). The code is
        // right-aligned so it never runs into the shop name.
        val code = item.labelCode.trim()
        if (shopName.isNotBlank() || code.isNotEmpty()) {
            paint.textSize = h * 0.095f
            y += paint.textSize
            var codeWidth = 0f
            if (code.isNotEmpty()) {
                paint.typeface = Typeface.DEFAULT_BOLD
                // In these styles the code may take 60% of the width next to the shop name.
                val shown = ellipsize(code, paint, maxWidth * (if (shopName.isBlank()) 1f else 0.6f))
                codeWidth = paint.measureText(shown)
                canvas.drawText(shown, textLeft + maxWidth - codeWidth, y, paint)
            }
            if (shopName.isNotBlank()) {
                paint.typeface = Typeface.DEFAULT
                val room = maxWidth - codeWidth - if (codeWidth > 0) pad else 0f
                // The shop name is skipped entirely when less than 20% of the height in width is
                // left, so a long code never squeezes it into a few letters.
                if (room > h * 0.2f) canvas.drawText(ellipsize(shopName, paint, room), textLeft, y, paint)
            }
            y += h * 0.02f
        }

        // Price line — fit to the width
        paint.typeface = Typeface.DEFAULT_BOLD
        val price = euro(item.stickerPrice(markupPercent))
        paint.textSize = fitSize(paint, price, maxWidth, h * 0.30f)
        y += paint.textSize * 0.95f
        canvas.drawText(price, textLeft, y, paint)

        // Name, max. 2 lines, bold
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = h * 0.115f
        val nameLines = wrap(item.name, paint, maxWidth, 2)
        y += h * 0.05f
        for (line in nameLines) {
            y += paint.textSize
            canvas.drawText(line, textLeft, y, paint)
        }

        // Bottom line flush to the bottom edge: number and state, bold.
        paint.typeface = Typeface.DEFAULT_BOLD
        val info = conditionLine(item, showCondition, showNumber)
        paint.textSize = fitSize(paint, info, maxWidth, h * 0.11f)
        // The bottom baseline is fixed at h - pad, independent of y, so a long name block could
        // reach this line.
        canvas.drawText(info, textLeft, h - pad, paint)
    }

    /**
     * Shrinks the size by 8% per pass until the text fits or the size falls to 6 or below.
     * Example: 30 → 27.6 → 25.39 …; the result can land just under 6, and paint keeps the final
     * size.
     */
    private fun fitSize(paint: Paint, text: String, maxWidth: Float, start: Float): Float {
        var size = start
        paint.textSize = size
        while (size > 6f && paint.measureText(text) > maxWidth) { size *= 0.92f; paint.textSize = size }
        return size
    }

    private fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var t = text
        // Drops one character at a time until the text plus "…" fits; when nothing fits, the
        // result is "…" alone.
        while (t.isNotEmpty() && paint.measureText("$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }

    private fun wrap(text: String, paint: Paint, maxWidth: Float, maxLines: Int): List<String> {
        // Greedy wrap on single spaces: a word goes on the current line while the line still fits,
        // and a word wider than maxWidth gets a line of its own and is ellipsized below.
        val words = text.split(" ").filter { it.isNotBlank() }
        val lines = mutableListOf<String>()
        var cur = ""
        for (w in words) {
            val t = if (cur.isEmpty()) w else "$cur $w"
            if (paint.measureText(t) <= maxWidth) cur = t
            else { if (cur.isNotEmpty()) lines += cur; cur = w }
        }
        if (cur.isNotEmpty()) lines += cur
        // When the text needs more lines than maxLines, only the first maxLines are kept and the
        // last of them ends with an ellipsis to mark the cut.
        if (lines.size > maxLines) {
            val kept = lines.take(maxLines).toMutableList()
            kept[maxLines - 1] = ellipsize(kept[maxLines - 1] + "…", paint, maxWidth)
            return kept
        }
        return lines.map { ellipsize(it, paint, maxWidth) }
    }

    /** Sticker bitmap at 8 px/mm width with a fixed height of 96 px. */
    fun renderForFichero(
        item: InventoryItem,
        size: LabelSize,
        shopName: String,
        markupPercent: Double,
        style: LabelStyle,
        qrRight: Boolean,
        showCondition: Boolean = true,
        showNumber: Boolean = true
    ): Bitmap {
        // The width comes from the printer's dots-per-mm constant and the height is its fixed
        // printhead pixel count, so the label's height in mm is not used here.
        val widthPx = (size.widthMm * FicheroPrinter.DOTS_PER_MM).toInt()
        val heightPx = FicheroPrinter.PRINTHEAD_PX
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        drawSticker(Canvas(bmp), item, widthPx.toFloat(), heightPx.toFloat(),
            shopName, markupPercent, style, qrRight, showCondition, showNumber)
        return bmp
    }

    /** Sticker bitmap at the given DPI. */
    fun render(
        item: InventoryItem,
        size: LabelSize,
        shopName: String,
        markupPercent: Double,
        dpi: Int = 300,
        style: LabelStyle = LabelStyle.FULL,
        qrRight: Boolean = false,
        showCondition: Boolean = true,
        showNumber: Boolean = true
    ): Bitmap {
        // Converts mm to pixels through inches. Example: 63 × 38 mm at 300 dpi gives 744 × 448 px,
        // with the fractions cut off by toInt.
        val widthPx = (size.widthMm / 25.4f * dpi).toInt()
        val heightPx = (size.heightMm / 25.4f * dpi).toInt()
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        drawSticker(Canvas(bmp), item, widthPx.toFloat(), heightPx.toFloat(),
            shopName, markupPercent, style, qrRight, showCondition, showNumber)
        return bmp
    }

    /** Share file via FileProvider intent (cache/exports/). */
    internal fun shareFile(context: Context, file: File, mime: String, title: String) {
        // The authority, package name plus ".fileprovider", has to match a FileProvider declared
        // for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a non-Activity context; the read grant lets the receiving
        // app open the content URI.
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    internal fun exportDir(context: Context): File = File(context.cacheDir, "exports").apply { mkdirs() }

    /** Shares a sticker as a PNG via the share sheet. */
    fun sharePng(
        context: Context,
        item: InventoryItem,
        size: LabelSize,
        shopName: String,
        markupPercent: Double,
        style: LabelStyle = LabelStyle.FULL,
        qrRight: Boolean = false,
        showCondition: Boolean = true,
        showNumber: Boolean = true
    ) {
        // The name uses only the first 8 characters of the id, so sharing the same item again
        // overwrites the earlier file.
        val file = File(exportDir(context), "sticker_${item.id.take(8)}.png")
        FileOutputStream(file).use {
            render(item, size, shopName, markupPercent, style = style, qrRight = qrRight,
                showCondition = showCondition, showNumber = showNumber)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shareFile(context, file, "image/png", "Sticker delen")
    }

    /** Sends a sticker to the system print dialog. */
    fun print(
        context: Context,
        item: InventoryItem,
        size: LabelSize,
        shopName: String,
        markupPercent: Double,
        style: LabelStyle = LabelStyle.FULL,
        qrRight: Boolean = false,
        showCondition: Boolean = true,
        showNumber: Boolean = true
    ) {
        // FIT scales the whole sticker bitmap onto the page while keeping its aspect ratio.
        val helper = PrintHelper(context).apply { scaleMode = PrintHelper.SCALE_MODE_FIT }
        helper.printBitmap("Sticker ${item.name}",
            render(item, size, shopName, markupPercent, style = style, qrRight = qrRight,
                showCondition = showCondition, showNumber = showNumber))
    }

    /** A4 sticker sheet (3 × 7 labels) as a PDF via the share sheet. */
    fun shareSheetPdf(
        context: Context,
        items: List<InventoryItem>,
        shopName: String,
        markupPercent: Double,
        onePerItem: Boolean,
        style: LabelStyle = LabelStyle.FULL,
        qrRight: Boolean = false,
        showCondition: Boolean = true,
        showNumber: Boolean = true
    ) {
        val stickers = items.flatMap { item ->
            val n = if (onePerItem) 1 else item.quantity.coerceAtLeast(1)
            List(n) { item }
        }
        // An empty list creates no PDF and opens no share sheet.
        if (stickers.isEmpty()) return

        // PDF pages are measured in points, 72 per inch, so one mm is ≈ 2.835 pt and A4 is 595 ×
        // 841 pt after toInt.
        val pxPerMm = 72f / 25.4f // PDF points
        val pageW = (210 * pxPerMm).toInt()
        val pageH = (297 * pxPerMm).toInt()
        // The sheet always uses the L63x38 size, whatever size the single-sticker paths are given.
        val labelW = LabelSize.L63x38.widthMm * pxPerMm
        val labelH = LabelSize.L63x38.heightMm * pxPerMm
        val left = 7.25f * pxPerMm
        val top = 15.15f * pxPerMm
        val gutter = 2.5f * pxPerMm
        // Three columns of seven rows; chunked starts a new page after every 21 stickers.
        val perPage = 21

        val doc = PdfDocument()
        try {
            stickers.chunked(perPage).forEachIndexed { pageIndex, pageItems ->
                val page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageIndex + 1).create())
                pageItems.forEachIndexed { i, item ->
                    val col = i % 3
                    // Example: index 7 on a page falls in column 1, row 2. Columns are separated
                    // by the gutter, while rows follow each other with no gap.
                    val row = i / 3
                    val canvas = page.canvas
                    canvas.save()
                    canvas.translate(left + col * (labelW + gutter), top + row * labelH)
                    // Insets each sticker by 1.5 mm on each side, so 3 mm comes off both its width
                    // and its height below.
                    canvas.translate(1.5f * pxPerMm, 1.5f * pxPerMm) // cell margin
                    drawSticker(canvas, item, labelW - 3f * pxPerMm, labelH - 3f * pxPerMm,
                        shopName, markupPercent, style, qrRight, showCondition, showNumber)
                    // save and restore undo the translations, so the next cell is placed from the
                    // page origin again.
                    canvas.restore()
                }
                doc.finishPage(page)
            }
            val file = File(exportDir(context), "stickers.pdf")
            // Every call writes to the same stickers.pdf, replacing the previous sheet.
            FileOutputStream(file).use { doc.writeTo(it) }
            shareFile(context, file, "application/pdf", "Stickervel delen of printen")
        } finally {
            // The document is closed even if writing or sharing throws.
            doc.close()
        }
    }
}
