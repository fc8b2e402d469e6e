/*
 * Lists the supported label sizes, each with display text and a width and height in millimetres.
 */
package com.garvoza.app.data

/** Supported label sizes. */
enum class LabelSize(val label: String, val widthMm: Float, val heightMm: Float, val fichero: Boolean = false) {
    /**
     * Only these three 12 mm-high sizes set fichero to true; the others keep the default false.
     */
    F14x30("14 × 30 mm (Fichero, Action)", 30f, 12f, fichero = true),
    F14x40("14 × 40 mm (Fichero, Action)", 40f, 12f, fichero = true),
    F14x50("14 × 50 mm (Fichero, Action)", 50f, 12f, fichero = true),
    L50x30("50 × 30 mm (Niimbot, Phomemo)", 50f, 30f),
    L40x30("40 × 30 mm", 40f, 30f),
    L62x29("62 × 29 mm (Brother QL)", 62f, 29f),
    L63x38("63,5 × 38,1 mm (A4-vel 3×7)", 63.5f, 38.1f)
}
