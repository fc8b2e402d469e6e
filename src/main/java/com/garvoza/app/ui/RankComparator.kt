package com.garvoza.app.ui

import com.garvoza.app.data.CardCandidate
import com.garvoza.app.scan.ParsedCard

/**
 * Orders candidates by how well they match an OCR-parsed card, best first: card number,
 * set code, attack names found in the raw text, HP, set total and name.
 */
internal class RankComparator(
    private val wantedNumber: String?,
    private val wantedCode: String?,
    val parsed: ParsedCard,
) : Comparator<CardCandidate> {
    /**
     * Compares b against a, so higher scores sort first. Scores
     * are recomputed on every comparison.
     */
    override fun compare(a: CardCandidate, b: CardCandidate): Int = b.score().compareTo(a.score())

    /** 4 for an exact card number (leading zeros trimmed); 3 when the candidate's number is
     *  the wanted one with exactly one extra leading character (only for wanted numbers of
     *  at least two characters). +2 matching set code, +2 per attack name of three or more
     *  characters found in the raw text, +1 matching HP, +2 matching set total, then +3 for
     *  an exact name or a local name found in the raw text, else +1 for a first-word match. */
    private fun CardCandidate.score(): Int {
        var s = 0
        // Only the candidate is trimmed, so wantedNumber must already be uppercase with no leading
        // zeros. For wanted "12", "012" scores 4 and "A12" scores 3.
        val num = number.uppercase().trimStart('0')
        // The branches are exclusive, so the number adds at most 4.
        when {
            wantedNumber != null && num == wantedNumber -> s += 4
            wantedNumber != null && wantedNumber.length >= 2 &&
                num.length == wantedNumber.length + 1 && num.endsWith(wantedNumber) -> s += 3
        }
        if (wantedCode != null && setCode?.uppercase() == wantedCode) s += 2
        val lower = parsed.rawText.lowercase()
        if (lower.isNotBlank()) {
            val attackHits = attacks.count { it.length >= 3 && lower.contains(it.lowercase()) }
            s += (2 * attackHits)
        }
        if (parsed.hp != null && hp == parsed.hp) s++
        if (parsed.total != null && setTotal == parsed.total.trimStart('0')) s += 2
        // Name matching: exact canonical name, then the printed local name in the raw
        // text, then the first word of a parsed name inside the canonical name.
        s += when {
            // This is case-insensitive, but the local-name check below is case-sensitive.
            parsed.names.any { name.equals(it, true) } -> 3
            localName != null && parsed.rawText.contains(localName) -> 3
            parsed.names.any { name.contains(it.split(" ").first(), true) } -> 1
            else -> 0
        }
        return s
    }
}
