package com.garvoza.app.scan

object GradeParser {

    /**
     * Half grades are listed before their whole number so "9.5" is taken whole rather than as "9";
     * the lookahead then rejects "PSA 100" or "PSA 9.55" instead of reading a shorter grade, while a
     * comma or full stop that ends the sentence ("PSA 10, mint") may follow.
     */
    private val gradeRegex = Regex(
        "\\b(PSA|BGS|BECKETT|CGC|TAG|SGC|ACE|PCA|GMA)" +
            "\\s*[-:#]?\\s*" +
            // optionale Label-Woerter zwischen Grader und Note ("PSA GEM MT 10")
            "(?:GEM\\s*-?\\s*MT|GEM\\s*MINT|MINT|PRISTINE|BLACK\\s*LABEL|NM-MT\\+?|NM\\+?)?\\s*" +
            "(10|9[.,]5|9|8[.,]5|8|7[.,]5|7|6[.,]5|6|5[.,]5|5|4|3|2|1)" +
            "(?!\\d|[.,]\\d)",
        RegexOption.IGNORE_CASE
    )

    // "Karte geoeffnet / raw / nicht gegradet / uit de slab" => ignorieren
    private val notSlabbed = Regex(
        "ge[öo]ffnet|opened|cracked|uit\\s*(de\\s*)?slab|out\\s*of\\s*(the\\s*)?slab|\\braw\\b|" +
            "ungraded|not\\s*graded|ohne\\s*slab|no\\s*slab|zonder\\s*slab|niet\\s*gegrad",
        RegexOption.IGNORE_CASE
    )

    // "Kandidat"-Folgetext: "9.5 candidate", ")) also quality", "10 available", "9 potential" ...
    private val candidateAfter = Regex(
        "^\\s*[-:)]*\\s*" +
            "(candidate|kandidaat|potential|possible|mogelijk|worthy|quality|material|also|too\\b|as\\s*well|available|in\\s*stock|" +
            "on\\s*request|auf\\s*anfrage|erh[äa]ltlich|beschikbaar|op\\s*voorraad|verf[üu]gbar)",
        RegexOption.IGNORE_CASE
    )

    // Shop- statt Kartenkommentar.
    // Sobald solche Woerter im Text stehen, gilt ein blanker Grading-Begriff als unsicher.
    private val shopBlurb = Regex(
        "\\b(singles|many|viele|veel|lots?\\s+of|shop|store|account|profile|more\\s+cards|" +
            "andere\\s+kaarten|weitere|check\\s+(out|my)|follow|visit)\\b",
        RegexOption.IGNORE_CASE
    )

    // Grading-Wording: "PSA slab met graad 10", "geslabt"
    private val slabWords = Regex(
        "\\b(PSA|BGS|BECKETT|CGC|TAG|SGC|ACE|PCA|GMA|GRAAD|GRADED|GEGRADEERD|SLAB|SLABBED|GESLABT)\\b",
        RegexOption.IGNORE_CASE
    )

    data class Grade(val grader: String, val grade: String) {
        val label: String get() = "$grader $grade"
    }

    private fun normalizeGrader(grader: String): String {
        val up = grader.uppercase()
        // BECKETT is folded into BGS so that matches() treats both names as the same grader.
        return if (up == "BECKETT") "BGS" else up
    }

    private fun normalizeGrade(grade: String): String = grade.replace(',', '.').trim()

    /** Parst "PSA 10", "PSA-9.5", "BGS 8.5", "CGC 10 GEM MT", "Beckett 9" etc. */
    fun parse(comment: String?): Grade? {
        if (comment.isNullOrBlank()) return null
        // Any opened or raw wording rejects the whole comment, even when a valid grade is also
        // named.
        if (notSlabbed.containsMatchIn(comment)) return null
        // erste Note, die NICHT als "Kandidat" gelabelt ist (z.B. "PSA 9.5 candidate, PSA 10" -> PSA 10)
        val m = gradeRegex.findAll(comment)
            .firstOrNull { !candidateAfter.containsMatchIn(comment.substring(it.range.last + 1)) }
            ?: return null
        return Grade(normalizeGrader(m.groupValues[1]), normalizeGrade(m.groupValues[2]))
    }

    /**
     * Erkennt, ob der Kommentar auf eine gegradete Karte hinweist: ein benanntes Grading-Haus
     * oder Grading-Woerter ("Graad 10", "9.5 slab"). Liefert nur Ja/Nein, keinen Grader.
     */
    fun looksSlabbed(comment: String?): Boolean {
        if (comment.isNullOrBlank()) return false
        // parse() already returns null for opened or raw comments, so this shortcut never
        // overrides notSlabbed.
        if (parse(comment) != null) return true // benanntes Grading-Haus hat Vorrang
        if (notSlabbed.containsMatchIn(comment)) return false
        if (slabWords.containsMatchIn(comment)) {
            // Only the first grade match is checked here, unlike parse(), which skips past
            // candidate grades.
            val m = gradeRegex.find(comment)
            if (m != null && candidateAfter.containsMatchIn(comment.substring(m.range.last + 1))) return false
            if (shopBlurb.containsMatchIn(comment)) return false
            return true
        }
        return false
    }

    /**
     * Stimmt die im Kommentar genannte Note mit dem angegebenen Grader und der Note ueberein?
     * Die Noten werden numerisch verglichen ("9,5" == "9.5").
     */
    fun matches(comment: String?, grader: String?, grade: String?): Boolean {
        if (grader.isNullOrBlank() || grade.isNullOrBlank()) return false
        val parsed = parse(comment) ?: return false
        // parsed.grade always comes from the digit group, so a non-numeric grade argument gives
        // null here and never matches.
        return parsed.grader == normalizeGrader(grader) &&
            parsed.grade.toDoubleOrNull() == normalizeGrade(grade).toDoubleOrNull()
    }
}
