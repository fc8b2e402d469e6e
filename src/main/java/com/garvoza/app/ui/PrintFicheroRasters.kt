package com.garvoza.app.ui

import com.garvoza.app.data.AppSettings
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.LabelSize
import com.garvoza.app.util.FicheroPrinter
import com.garvoza.app.util.Stickers

/**
 * Render one Fichero raster per label to print for [items]. With [onlyNew] an item gets one
 * label per copy still missing a label; otherwise one label, or one per copy (at least one)
 * when [perCopy] is set.
 */
internal fun printFicheroRasters(
    items: List<InventoryItem>, onlyNew: Boolean, perCopy: Boolean, size: LabelSize, s: AppSettings,
): List<Pair<ByteArray, Int>> {
    // Holds one entry per label, so an item repeats. For example, quantity 3 with perCopy gives
    // three identical rasters.
    val copies = buildList {
        items.forEach { item ->
            val n = if (onlyNew) item.labelsMissing else if (perCopy) item.quantity.coerceAtLeast(1) else 1
            addAll(List(n) { item })
        }
    }
    return copies.map {
        val bmp = Stickers.renderForFichero(
            it, size, s.shopName, s.markupPercent, s.labelStyle,
            s.labelQrRight, s.labelShowCondition, s.labelShowNumber,
        )
        // Rotation is applied here, after rendering, so every label gets the same setting.
        FicheroPrinter.toRaster(bmp, s.ficheroRotate)
    }
}
