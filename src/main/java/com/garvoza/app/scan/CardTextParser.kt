/*
 * Converts OCR text from a loose card or a graded slab into a ParsedCard, and can also build one
 * from hand-typed fields. parse works on two views of the text: trimmed non-empty lines for
 * line-level checks, and an upper-cased copy of the whole text for whole-text searches. It runs in
 * a fixed order: grading and grade, set code and number, Japanese adjustments, slab label names,
 * species lookup, loose-card name heuristics, vintage clearing, then name cleanup and HP. The only
 * mutable shared state is a volatile cache of the last species collection and its normalized map.
 */
package com.garvoza.app.scan

import com.garvoza.app.data.JapaneseSets
import java.text.Normalizer

/**
 * Turns raw OCR text of a card or a graded slab into structured card fields.
 */
object CardTextParser {

    // ---- Number extraction ----
    private val numberRegex = Regex("")

    private val hashRegex = Regex("")

    // ---- Grade / plausibility hints ----
    private val graderRegex = Regex("", RegexOption.IGNORE_CASE)
    private val gradeRegex = Regex(
        "",
        RegexOption.IGNORE_CASE
    )
    private val promoRegex = Regex(
        ""
    )

    private val hpRegex = Regex("", RegexOption.IGNORE_CASE)
    private val hpAfterRegex = Regex("", RegexOption.IGNORE_CASE)
    private val setCodeRegex = Regex("")
    // Matches that are never treated as a set code.
    private val notSetCodes = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    )

    private val copyrightRegex = Regex("""NINTENDO|CREATURES|GAME\s*FREAK|WIZARDS|©""", RegexOption.IGNORE_CASE)

    // ---- Tokens that are never a card name (most English/attack/type words) ----
    private val stopWords = setOf(
        "basic", "stage", "stage 1", "stage 2", "pokémon", "pokemon", "trainer", "item",
        "supporter", "stadium", "energy", "weakness", "resistance", "retreat", "illus", "illus.",
        "ability", "evolves", "from", "tera", "rule", "ex rule", "vstar", "power", "nintendo",
        "creatures", "game freak", "special", "illustration", "rare", "holo", "", "mint", "certification",
        "", "", "", "beckett", "japanese", "english", "promo", "paralyzed", "poisoned", "confused", "asleep",
        "burned", "flip", "coin", "heads", "tails", "damage", "defending", "opponent", "opponent's",
        "attack", "attacks", "discard", "draw", "shuffle", "search", "your", "this", "each",
        "until", "then", "during", "turn", "knocked", "prize", "prizes", "bench", "benched",
        "active", "hand", "deck", "card", "cards", "weak", "length", "weight",
        "species", "pokemon power", "poké-power", "poké-body", "pokémon power",
        "evolves from", "put", "basic pokémon", "tag team", "gx attack", "vstar power"
    )

    // Slab label year line; marks the top of the back label.
    private val slabYearRegex =
        Regex("", RegexOption.IGNORE_CASE)
    private val certRegex =
        Regex("")
    private val hpAnywhere = Regex("", RegexOption.IGNORE_CASE)

    /** Builds a card from manually entered set code, number ("N" or "N/T") and name. */
    fun fromFields(setCode: String, number: String, name: String): ParsedCard {
        // Splits on "/" and drops blank pieces. For example, "25/102" gives number 25 and total
        // 102, "25" gives a null total, and "/" gives both null. Pieces after the second are
        // ignored.
        val parts = number.trim().uppercase().split("/").map { it.trim() }.filter { it.isNotEmpty() }
        // Arguments are positional: names, number, total, graded=false, grader, grade, setCode. A
        // blank name gives an empty names list, and a blank set code becomes null.
        return ParsedCard(
            listOfNotNull(name.trim().takeIf { it.isNotBlank() }),
            parts.getOrNull(0),
            parts.getOrNull(1),
            false,
            null,
            null,
            setCode.trim().takeIf { it.isNotBlank() }
        )
    }

    /** Last species collection and its normalized-name → display-name map. */
    @Volatile
    private var speciesCache: Pair<Collection<String>, Map<String, String>>? = null

    private val jpSetCodeRegex =
        Regex("")
    private val jpLooseSetCodeRegex =
        Regex("")
    private val jpEraOnlyRegex = Regex("")

    private val jpNumberRegex = Regex("")
    private val jpPromoRegex =
        Regex("")

    /**
     * Whitespace is trimmed before and after the character trim, so spaces sitting between
     * punctuation and the text are removed too.
     */
    private fun trimPunct(s: String) = s.trim().trim(*charArrayOf()).trim()

    /**
     * NFD splits accented letters into a base letter plus combining marks. Combining marks are not
     * letters or digits, so the final filter drops them, along with spaces and punctuation. For
     * example, "Mr. Mime" becomes "mrmime" and "Flabébé" becomes "flabebe".
     */
    private fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex(""), "").lowercase().filter { it.isLetterOrDigit() }

    private fun speciesMap(names: Collection<String>): Map<String, String> {
        // The cache is keyed on object identity, not equality. An equal but different collection
        // rebuilds the map.
        speciesCache?.let { if (it.first === names) return it.second }
        // On a normalized-key collision, associateBy keeps the last name. Keys shorter than three
        // characters are dropped, so very short OCR fragments never match a species.
        val map = names.associateBy { norm(it) }.filterKeys { it.length >= 3 }
        // Concurrent callers may each build a map; the last write wins.
        speciesCache = names to map
        return map
    }

    /**
     * Returns at most one display name. Each line contributes at most one Hit, and the best Hit
     * across all lines is chosen by the sort at the end.
     */
    private fun speciesName(lines: List<String>, species: Collection<String>): String? {
        if (species.isEmpty()) return null
        val map = speciesMap(species)
        // Line above the title that marks a stage / evolution box.
        val evolutionBox = Regex("""\b(STAGE|BASIC|EVOLVES|FROM)\b|から進化""", RegexOption.IGNORE_CASE)
        data class Hit(val name: String, val index: Int, val hasHp: Boolean, val evolutionBox: Boolean)
        val hits = lines.mapIndexedNotNull { index, line ->
            val words = line.split(Regex("")).filter { it.isNotBlank() }
            // Long lines and lines containing rules-text fragments are treated as body text, not a
            // title.
            if (words.size > 6 || notTitleLine.containsMatchIn(line)) return@mapIndexedNotNull null
            val up = line.uppercase()
            // Lines with set codes, numbers or copyright are not title lines.
            if (setCodeLangRegex.containsMatchIn(up) || numberRegex.containsMatchIn(up)
                || copyrightRegex.containsMatchIn(line)
            ) return@mapIndexedNotNull null
            val normWords = words.map { norm(it) }
            for (i in words.indices) {
                // The two-word join is tried first, so a name split by a space, such as "Mr"
                // "Mime", resolves through the key "mrmime".
                val dual = if (i + 1 < words.size) map[normWords[i] + normWords[i + 1]] else null
                val single = map[normWords[i]]
                // A species name with a suffix glued on by OCR.
                var glued: String? = null
                if (dual == null && single == null) {
                    val w = normWords[i]
                    for (suffix in listOf("", "", "", "", "")) {
                        // The stem must keep at least three characters, which matches the minimum
                        // key length in the species map.
                        if (w.length >= suffix.length + 3 && w.endsWith(suffix)) {
                            map[w.dropLast(suffix.length)]?.let {
                                glued = "$it ${if (suffix == "") "" else suffix.uppercase()}"
                            }
                            if (glued != null) break
                        }
                    }
                }
                // Preference order is two-word match, then single word, then glued suffix. The
                // first word position on the line that yields any of them ends the scan of that
                // line.
                val hit = dual ?: single ?: glued ?: continue
                // After a two-word match, the suffix check looks past the second word.
                val end = if (dual != null) i + 1 else i
                var name = hit
                // Suffix and prefix words keep their OCR spelling and are only added on an exact
                // whole-word match. For example, "Dark Charizard ex" gives "Dark Charizard ex".
                words.getOrNull(end + 1)?.let { if (nameSuffix.matches(it)) name = "$name $it" }
                words.getOrNull(i - 1)?.let { if (namePrefix.matches(it)) name = "$it $name" }
                val context = listOfNotNull(line, lines.getOrNull(index - 1), lines.getOrNull(index + 1))
                // HP is looked for on the hit line and on the lines directly above and below it.
                return@mapIndexedNotNull Hit(name, index, hasHp = context.any { hpAnywhere.containsMatchIn(it) },
                    evolutionBox = lines.getOrNull(index - 1)?.let { evolutionBox.containsMatchIn(it) } == true)
            }
            null
        }
        return hits.sortedWith(compareBy({ !it.evolutionBox }, { !it.hasHp }, { it.index })).firstOrNull()?.name
    }

    fun parse(
        text: String,
        species: Collection<String> = emptyList(),
        japanese: Boolean = false
    ): ParsedCard {
        // Every index used below (yearLineIdx, i, idx) points into this filtered list, not into
        // the original text.
        val rawLines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val upper = text.uppercase()

        // ---- Grader ----
        // A BECKETT match is reported under a different grader label.
        val grader = graderRegex.find(upper)?.groupValues?.get(1)?.let { if (it == "BECKETT") "" else it }

        val gradeMatch = gradeRegex.find(upper)
        val matchedGrade = gradeMatch?.groupValues?.get(2)
        val yearLineIdx = rawLines.indexOfFirst { slabYearRegex.containsMatchIn(it) && !copyrightRegex.containsMatchIn(it) }
        val hasHash = hashRegex.containsMatchIn(upper)
        val hasCert = certRegex.containsMatchIn(upper)
        // Graded when a grader is read, when the year line comes with a hash, cert or grade,
        // or when a cert comes with a hash or grade.
        val graded = grader != null ||
            (yearLineIdx >= 0 && (hasHash || hasCert || gradeMatch != null)) ||
            (hasCert && (hasHash || gradeMatch != null))

        // Grade word present but no grade read: take the grade from a line at or below the year line.
        val grade = matchedGrade ?: if (graded && gradeWordRegex.containsMatchIn(upper)) {
            // With no year line, maxOf starts the search at the top. Hash, cert and year lines are
            // skipped. The else branch yields matchedGrade, which is null at that point.
            rawLines.drop(maxOf(yearLineIdx, 0)).filter { !it.contains('#') && !certRegex.containsMatchIn(it) && !slabYearRegex.containsMatchIn(it) }
                .firstNotNullOfOrNull { trailingGradeRegex.find(it)?.groupValues?.get(1) }
        } else matchedGrade

        // ---- Card #: set code + number ----
        var setCode: String? = null

        var number: String? = null
        var total: String? = null
        // First set-code match that isn't excluded and contains a letter.
        setCodeRegex.findAll(upper).firstOrNull { match ->
            val base = match.groupValues[1]
            // Requiring a letter stops a bare number from being taken as a set code.
            base !in notSetCodes && base.any { it.isLetter() }
        }?.let { hit ->
            setCode = hit.groupValues[1]
            number = hit.groupValues[2]
            total = hit.groupValues[3]
        }

        // This fallback fills only number and total; setCode stays null.
        if (number == null) {
            numberRegex.find(upper)?.let { m ->
                number = m.groupValues[1]
                total = m.groupValues[2]
            }
        }

        // Japanese: a promo match sets number and set code and clears the total.
        if (japanese) {
            var jpPromo = false
            jpPromoRegex.find(upper)?.let { m ->
                number = m.groupValues[1].replace('O', '0').padStart(3, '0')
                total = null
                jpPromo = true
                setCode = m.groupValues[2].let { if (it.endsWith("")) it else it.dropLast(1) + "" }
            }
            // The Japanese number pattern is tried only when no promo matched and the number or
            // total is still missing.
            if (!jpPromo && (number == null || total == null)) {
                jpNumberRegex.find(upper)?.let { m ->
                    number = m.groupValues[1]
                    total = m.groupValues[2]
                }
            }
            // OCR may read a zero as the letter O; fix it when the number has the expected shape.
            number?.let { n ->
                if (Regex("").matches(n)) number = n.replace('O', '0')
            }
            // setCode is a local var that lambdas write to, so Kotlin cannot smart-cast it here;
            // hence the !! after the null check.
            if (setCode == null || (setCode!!.none { it.isDigit() } && !setCode!!.endsWith(""))) {
                // Lines containing a number are tried first, then every line again, so a code on
                // the number line wins over one elsewhere.
                val jpCode = rawLines.map { it.uppercase() }.let { l ->
                    l.filter { numberRegex.containsMatchIn(it) }.plus(l).mapNotNull {
                        jpSetCodeRegex.findAll(it).map { m -> m.groupValues[1] }.firstOrNull { it !in notSetCodes }
                    }.firstOrNull()
                }
                jpCode?.let { setCode = it }
                // Both loose fallbacks look only at lines holding a number, first the loose
                // pattern, then the era-only pattern.
                if (setCode == null) setCode = rawLines.map { it.uppercase() }
                    .filter { jpNumberRegex.containsMatchIn(it) || numberRegex.containsMatchIn(it) }
                    .firstNotNullOfOrNull { jpLooseSetCodeRegex.find(it)?.groupValues?.get(1) }
                    ?: rawLines.map { it.uppercase() }
                        .filter { jpNumberRegex.containsMatchIn(it) || numberRegex.containsMatchIn(it) }
                        .firstNotNullOfOrNull { jpEraOnlyRegex.find(it)?.groupValues?.get(1) }
            }
        }

        // Printed set code sometimes floats above the number line.
        if (setCode == null) {
            val slabCodeLines = rawLines.map { it.uppercase() }
            // Neighbourhood of the number line (a short line before + the line itself).
            val numIdx = slabCodeLines.indices.filter { numberRegex.containsMatchIn(slabCodeLines[it]) }
            // For each number line, the line above it is included only if it splits into at most
            // three pieces. distinct removes repeats when number lines are adjacent.
            val around = numIdx.flatMap { idx ->
                listOfNotNull(slabCodeLines.getOrNull(idx - 1)?.takeIf { it.split(Regex("")).size <= 3 }, slabCodeLines[idx])
            }.distinct()
            // With a number read, only its neighbourhood is searched; otherwise every line.
            val pool = if (number != null) around else slabCodeLines
            // Group 1 is tried across the pool first, with a letter required. Failing that, group
            // 3 is tried on the number lines only.
            setCode = pool.firstNotNullOfOrNull {
                setCodeLangRegex.findAll(it).map { m -> m.groupValues[1] }
                    .firstOrNull { c -> c.isNotEmpty() && c !in notSetCodes && c.any { ch -> ch.isLetter() } }
            } ?: numIdx.map { slabCodeLines[it] }.firstNotNullOfOrNull {
                setCodeLangRegex.findAll(it).map { m -> m.groupValues[3] }.firstOrNull { c -> c.isNotEmpty() && c !in notSetCodes }
            }
        }

        // This runs only when every earlier number source failed. It is skipped whenever a hash is
        // present, because the slab hash is used further down instead.
        if (number == null) {
            // Last resort: a promo-style number from a line other than the year line.
            if (!hashRegex.containsMatchIn(upper)) {
                rawLines.filterNot { slabYearRegex.containsMatchIn(it) }
                    .firstNotNullOfOrNull { line -> promoRegex.find(line.uppercase()) }
                    ?.let { m ->
                        if (m.groupValues[1] == "") {
                            // Padding works as above; for example, "12" becomes "012".
                            number = m.groupValues[2].padStart(3, '0')
                            if (setCode == null) setCode = ""
                        } else number = "${m.groupValues[1]}${m.groupValues[2]}"
                    }
            }
        }

        // ---- Card name ----
        val names = mutableListOf<String>()
        val setHints = mutableListOf<String>()

        // Graded slab without a number: take it from the hash match.
        if (graded && number == null) {
            // This runs after the promo fallback, so a promo-style number still wins over the hash
            // on a graded slab.
            hashRegex.find(upper)?.let { number = it.groupValues[1] }
        }

        if (graded && yearLineIdx >= 0) {
            val yearLine = rawLines[yearLineIdx]
            slabYearRegex.find(yearLine)?.let { ym ->
                val afterHash = ym.groupValues[3]
                val cleaned = afterHash.replace(hashRegex, "").trim()
                if (cleaned.length >= 2) {
                    setHints += cleaned
                    val series = cleaned.replace(seriesPrefix, "").trim()
                    // The series form is added only when removing the prefix actually changed the
                    // text, which avoids a duplicate hint.
                    if (series.length >= 2 && series != cleaned) setHints += series
                }
            }

            // Label lines after the year line: the first is the title, the rest are set hints.
            val afterYear = rawLines.drop(yearLineIdx + 1).filter { line ->
                val u = line.uppercase()
                // Hash, grade and cert lines are slab metadata, not label text.
                !hashRegex.containsMatchIn(u) && !gradeRegex.containsMatchIn(line) &&
                    !certRegex.containsMatchIn(line)
            }
            // Only lines with at least three letters count, and at most three of them are kept.
            val labelLines = afterYear.filter { line -> line.count { ch -> ch.isLetter() } >= 3 }
                .filterNot { Regex("", RegexOption.IGNORE_CASE).containsMatchIn(it) }
                .take(3)
            val titleLine = labelLines.firstOrNull { !firstEditionRegex.containsMatchIn(it) }
            titleLine?.let {
                // The variant prefix is removed first, then slabNoise cuts from the first noise
                // word to the end of the line. For example, "CHARIZARD HOLO" becomes "CHARIZARD",
                // which is title-cased to "Charizard".
                val t = trimPunct(slabNoise.replace(variantPrefix.replace(it, ""), ""))
                if (t.length >= 3) names += titleCase(t)
            }
            // Every label line after the first that is not a first-edition line becomes a set
            // hint.
            labelLines.drop(1).filterNot { firstEditionRegex.containsMatchIn(it) }.forEach {
                setHints += trimPunct(variantPrefix.replace(it, ""))
            }
        } else if (graded) {
            // No year line: the name follows the first hash match, or is on the next line.
            for ((i, line) in rawLines.withIndex()) {
                val m = hashRegex.find(line.uppercase()) ?: continue
                if (number == null) number = m.groupValues[1]
                // The name candidate is the text after the hash match. If fewer than three
                // characters remain there, the following line is used.
                var rest = line.substring(m.range.last + 1).trim()
                if (rest.length < 3 && i + 1 < rawLines.size) rest = rawLines[i + 1]
                val cleaned = slabNoise.replace(rest, "").trim()
                if (cleaned.length >= 3) names += titleCase(variantPrefix.replace(cleaned, ""))
                break  // only process the first hash line
            }
        }

        // The species match goes first unless a graded label already gave a name.
        speciesName(rawLines, species)?.let { if (graded && names.isNotEmpty()) names += it else names.add(0, it) }

        // ---- Loose-card name ----
        rawLines.forEachIndexed { i, line ->
            val m = hpRegex.find(line) ?: hpAfterRegex.find(line)
            // Group 1 is the text before HP on the same line. If that is not name-like, the
            // previous line is tried.
            if (m != null) {
                val prev = m.groupValues[1].trim()
                if (isNameLike(prev)) names += prev
                else if (i > 0 && isNameLike(rawLines[i - 1])) names += rawLines[i - 1]
            } else if (line.equals("", ignoreCase = true) && i > 0) {
                val prev = rawLines[i - 1]
                if (isNameLike(prev)) names += prev
            }
        }
        // Generic fallback: the top-most name-like lines.
        rawLines.take(8).filter { isNameLike(it) }.forEach { names += it }

        // ---- Japanese vintage: keep only the Pokédex number, clear catalogue fields ----
        val vintage = japanese && !graded && JapaneseSets.isVintage(text)
        // Only a number in 1..1025 is kept as a Pokédex number; anything else gives null.
        val vintagePokedex = if (vintage) Regex("").find(upper)
            ?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..1025 } else null
        // This clears fields that earlier steps already filled; names and grading are kept.
        if (vintage) { number = null; setCode = null; total = null }

        // Names keep insertion order (slab title, species match, HP-line names, then top lines)
        // and are capped at five after cleanup.
        val cleaned = names.map { trimPunct(it) }
            .filter { it.isNotEmpty() && !firstEditionRegex.containsMatchIn(it) && !it.contains("illus", ignoreCase = true) }
            // De-dupe case-insensitively while keeping the first spelling.
            .distinctBy { it.lowercase() }
            .take(5)

        val looseHp = rawLines.filter { !copyrightRegex.containsMatchIn(it) }
            .firstNotNullOfOrNull { hpAnywhere.find(it) }
            ?.value?.filter { it.isDigit() }?.toIntOrNull()?.takeIf { it in 30..400 }
        // ParsedCard arguments are positional, so their order must match its declaration.
        return ParsedCard(
            cleaned, number, total, graded, grader, grade,
            setCode, setHints.distinct(), firstEditionRegex.containsMatchIn(text),
            looseHp, text, vintage, vintagePokedex
        )
    }

    /**
     * A name-like line must be 3 to 30 characters long and start with a capital letter. It also
     * needs at least three letters, making up at least 60% of its length. For example, "Pikachu V"
     * passes with 8 letters out of 9, and "HP 120" fails with 2 letters. Lines that are a stop
     * word, start with a stop word followed by a space, or end in a period are rejected.
     */
    private fun isNameLike(line: String): Boolean {
        val l = line.trim()
        if (l.length !in 3..30) return false
        if (!l[0].isUpperCase()) return false
        val letters = l.count { it.isLetter() }
        if (letters < 3 || letters < l.length * 0.6) return false
        val lower = l.lowercase()
        if (lower in stopWords) return false
        if (stopWords.any { lower.startsWith("$it ") }) return false
        if (l.endsWith('.')) return false
        if (l.split(*charArrayOf()).size > 4) return false
        return true
    }

    // Capitalises each word; stage suffix words are upper-cased.
    private fun titleCase(s: String): String =
        s.lowercase().split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ") { word ->
            when (word) {
                "v", "ex", "gx", "vmax", "vstar" -> if (word == "") "" else word.uppercase()
                else -> word.replaceFirstChar { it.uppercase() }
            }
        }

    private val gradeWordRegex = Regex("")
    private val trailingGradeRegex = Regex("")

    private val variantPrefix = Regex("", RegexOption.IGNORE_CASE)

    private val firstEditionRegex = Regex("", RegexOption.IGNORE_CASE)
    private val seriesPrefix = Regex("", RegexOption.IGNORE_CASE)
    /**
     * Everything from the first noise word to the end of the line is removed, not just the word
     * itself.
     */
    private val slabNoise = Regex(
        """\b(SPECIAL|ILLUSTRATION|ILLUS|RARE|HOLO|REVERSE|FULL\s*ART|SECRET|ULTRA|HYPER|DOUBLE|ART|SIR|IR|POKEMON|POKÉMON|JAPANESE|GEM|MT|MINT|NM|PSA|BGS|CGC)\b.*$""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches substrings anywhere in the line, so words such as "evolves" or "damage" inside rules
     * text mark the line as body text.
     */
    private val notTitleLine = Regex("""volve|from\b|\bput\b|\bon the\b|length|weight|\bno\.|illus|weakness|resistance|retreat|attached|benched|opponent|damage|\bif\b|\bwhen\b""", RegexOption.IGNORE_CASE)
    /**
     * Matched case-sensitively against a whole word, so "Ex" is not accepted as a suffix.
     */
    private val nameSuffix = Regex("""^(ex|EX|GX|V|VMAX|VSTAR|BREAK|LV\.?X|Prime|LEGEND|δ|☆|★)$""")
    /**
     * Besides the listed forms, any capitalised word ending in "'s" counts as a prefix, for
     * example "Brock's".
     */
    private val namePrefix = Regex("""^(Dark|Light|Shining|Radiant|Mega|M|Alolan|Galarian|Hisuian|Paldean|Rocket's|[A-Z][a-z]+'s)$""")
    private val setCodeLangRegex = Regex("")

}
