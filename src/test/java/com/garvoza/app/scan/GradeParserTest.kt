/*
 * Checks GradeParser on listing text. The first grade not marked as a candidate wins, and wording
 * about a removed slab or a grade out of range gives null. Comma and dot decimals match alike, and
 * slab wording with no grade is not taken as slabbed.
 */
package com.garvoza.app.scan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GradeParserTest {
    @Test fun firstGradeNotMarkedCandidateWinsAndRawWordingRejects() {
        assertEquals("PSA 10", GradeParser.parse("PSA 9.5 candidate, PSA 10")?.label)
        // The grader's full name maps to its short label, and "9,5" reads as 9.5.
        assertEquals("BGS 9.5", GradeParser.parse("Beckett 9,5 black label")?.label)
        assertNull(GradeParser.parse("cracked out of the slab, was PSA 10"))
        // 100 is out of range, so nothing is parsed.
        assertNull(GradeParser.parse("PSA 100"))
        assertEquals("PSA 10", GradeParser.parse("Charizard PSA 10, mint slab")?.label)
        assertTrue(GradeParser.matches("graded CGC 9.5.", "CGC", "9.5"))
        assertTrue(GradeParser.matches("psa 9,5", "PSA", "9.5"))
        assertFalse(GradeParser.looksSlabbed("graded slab singles shop, check my profile"))
    }
}
