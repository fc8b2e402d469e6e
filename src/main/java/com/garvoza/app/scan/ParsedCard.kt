/*
 * Holds the fields parsed for one card (names, number, set code, grading, raw text) as one value,
 * with defaults for the optional fields.
 */
package com.garvoza.app.scan

data class ParsedCard(
    val names: List<String>,
    val number: String?,
    val total: String?,
    val graded: Boolean,
    val grader: String?,
    val grade: String?,
    val setCode: String? = null, // Set-Code (z.B. "PAL")
    /** Serien-Hinweise aus dem Namen ("Black Star Promo", "Skyridge") */
    val setHints: List<String> = emptyList(),
    val firstEdition: Boolean = false,
    val hp: Int? = null,
    val rawText: String = "",
    val vintage: Boolean = false,
    val pokedex: Int? = null
) {
    /**
     * Only names, number and set code count, so a card with just a grade or HP is still empty.
     */
    val isEmpty: Boolean get() = names.isEmpty() && number == null && setCode == null
}
