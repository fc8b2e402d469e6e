/*
 * Holds two lookup tables, each keyed by an upper-cased Japanese set code and filled once when the
 * object is first initialised: one gives a Counterpart of English set codes, the other gives a
 * list of Cardmarket expansion names. The private helpers upper-case each code as they insert it.
 * The public lookups trim and upper-case their input and, on a miss, retry with a trailing "P"
 * rewritten to the "-P" promo form. The era lists EX through SWSH are declared before map because
 * object properties initialise in declaration order, and map's builder reads them. isVintage is a
 * separate regex test on raw text and reads neither table.
 */
package com.garvoza.app.data

/**
 * Japanese set codes mapped to their English set counterparts and to their
 * Cardmarket expansion names.
 */
object JapaneseSets {

    /**
     * Codes stored by one putCounterparts call all share that call's era list, so comparing era
     * values tells which era a code was filed under.
     */
    data class Counterpart(
        /** English set codes matching the Japanese set. May be empty. */
        val primary: List<String>,
        /** English set codes of the set's era. */
        val era: List<String>,
    )

    /** English set codes for each era. */
    private val EX = listOf("ex", "np")
    /**
     * Only the promo entries DP-P, DPT-P and PT-P are filed under this era.
     */
    private val DP = listOf("dp", "pl", "dpp")
    private val HGSS = listOf("hgss", "col")
    private val BW = listOf("bw", "dv")
    private val XY = listOf("xy", "g1")
    private val SM = listOf("sm", "det")
    private val SWSH = listOf("swsh", "cel")

    /**
     * Keys are upper-cased on insert, so "S1a" is stored as "S1A" and maps to
     * Counterpart(["swsh2"], SWSH). Repeating a code in a later call would replace the earlier
     * entry rather than merge with it.
     */
    private val map: Map<String, Counterpart> = buildMap {
        // ---- EX era -------------------------------------------------------
        putCounterparts(this, EX,
            "ADV1" to listOf("ex1"),
            "ADV2" to listOf("ex2"),
            "ADV3" to listOf("ex3"),
            "ADV4" to listOf("ex4"),
            "ADV5" to listOf("ex5"),
            "PCG10" to listOf("ex16"),
        )

        // ---- HGSS era -----------------------------------------------------
        putCounterparts(this, HGSS,
            "L1a" to listOf("hgss1"),
            "L1b" to listOf("hgss1"),
            "L2" to listOf("hgss2", "hgss3"),
            "LL" to listOf("hgss4", "col1"),
            "L3" to listOf("hgss4", "col1"),
        )

        // ---- BW era -------------------------------------------------------
        putCounterparts(this, BW,
            "BW1a" to listOf("bw1"),
            "BW1b" to listOf("bw1"),
            "BW2" to listOf("bw2"),
            "BW3a" to listOf("bw3"),
            "BW3b" to listOf("bw3"),
            "BW4" to listOf("bw4", "bw5"),
            "EBB" to listOf("bw4"),
            "BW5a" to listOf("bw6"),
            "BW5b" to listOf("bw6"),
            "DS" to listOf("dv1"),
            "BW6a" to listOf("bw7"),
            "BW6b" to listOf("bw7"),
            "BW7" to listOf("bw8"),
            "BW8" to listOf("bw9"),
            "BW9" to listOf("bw10"),
            "SC" to listOf("bw11"),
        )

        // ---- XY era -------------------------------------------------------
        putCounterparts(this, XY,
            "XY1a" to listOf("xy1"),
            "XY1b" to listOf("xy1"),
            "XY2" to listOf("xy2"),
            "XY3" to listOf("xy3"),
            "XY4" to listOf("xy4"),
            "XY5a" to listOf("xy5"),
            "XY5b" to listOf("xy5"),
            "XY6" to listOf("xy6"),
            "XY7" to listOf("xy7"),
            "XY8a" to listOf("xy8"),
            "XY8b" to listOf("xy8"),
            "XY9" to listOf("xy9"),
            "XY10" to listOf("xy10"),
            "XY11a" to listOf("xy11"),
            "XY11b" to listOf("xy11"),
            "CP3" to listOf("xy10", "g1"),
            "CP4" to listOf("xy8", "xy9"),
            "CP5" to listOf("g1"),
            "CP6" to listOf("xy12"),
            // Bare "XY" has no primary counterpart, only the era.
            "XY" to emptyList(),
        )
        // Bare "BW" has no primary counterpart, only the era.
        putCounterparts(this, BW, "BW" to emptyList())

        // ---- SM / SM+ / Detective -----------------------------------------
        putCounterparts(this, SM,
            "SM0" to listOf("sm1"),
            "SM1+" to listOf("sm1"),
            "SM2+" to listOf("sm2"),
            "SM3+" to listOf("sm3.5"),
            "SM4+" to listOf("sm4", "sm5"),
            "SM5+" to listOf("sm5"),
            "SMP2" to listOf("det1"),
        )

        // ---- SWSH ---------------------------------------------------------
        putCounterparts(this, SWSH,
            "S1W" to listOf("swsh1"),
            "S1H" to listOf("swsh1"),
            "S1a" to listOf("swsh2"),
            "S2" to listOf("swsh2"),
            "S2a" to listOf("swsh3.5"),
            "S3" to listOf("swsh3"),
            "S3a" to listOf("swsh4"),
            "S4" to listOf("swsh4"),
            "S4a" to listOf("swsh4.5", "swsh4.5sv"),
            "S5a" to listOf("swsh5"),
            "S6a" to listOf("swsh7"),
            "S7R" to listOf("swsh7"),
            "S8a" to listOf("cel25"),
            "S10D" to listOf("swsh10"),
            "S10b" to listOf("swsh10.5"),
        )

        // ---- Promo codes (mapped to the era's promo set) ------------------
        putCounterparts(this, EX, "ADV-P" to listOf("np"), "PCG-P" to listOf("np"))
        /**
         * All three DP-family promo codes resolve to the same "dpp" primary under the DP era.
         */
        putCounterparts(this, DP,
            "DP-P" to listOf("dpp"),
            "DPT-P" to listOf("dpp"),
            "PT-P" to listOf("dpp"))
        /**
         * This code is stored with its hyphen, so counterpart("LP") reaches it only through the
         * promo rewrite in counterpart.
         */
        putCounterparts(this, HGSS, "L-P" to listOf("hgssp"))
        putCounterparts(this, BW, "BW-P" to listOf("bwp"))
        putCounterparts(this, XY, "XY-P" to listOf("xyp"))
        putCounterparts(this, SM, "SM-P" to listOf("smp"))
        /**
         * A lookup of "SP" is rewritten to "S-P" and lands on this entry.
         */
        putCounterparts(this, SWSH, "S-P" to listOf("swshp"))
    }

    // ---- Cardmarket expansion names ----------------------------------------
    // A code may map to several names; repeated codes add to the list.
    private val cardmarket: Map<String, List<String>> = buildMap<String, MutableList<String>> {
        // ---- Gen 1/2 ------------------------------------------------------
        putCardmarket(this,
            "PMCG1" to "Expansion Pack",
            "PMCG2" to "Pokémon Jungle",
            "PMCG3" to "Mystery of the Fossils",
            "PMCG4" to "Rocket Gang",
            "PMCG5" to "Leaders' Stadium",
            "PMCG6" to "Challenge from the Darkness",
            "NEO1" to "Gold, Silver, to a New World...",
            "NEO2" to "Crossing the Ruins...",
            "NEO3" to "Awakening Legends",
            "NEO4" to "Darkness, and to Light...",
            // VS1/VS and WEB1/WEB share one name each.
            "VS1" to "Pokémon Card VS",
            "VS" to "Pokémon Card VS",
            "WEB1" to "Pokémon Card web",
            "WEB" to "Pokémon Card web",
            "SI" to "Southern Islands JP")

        // ---- e-Card era ---------------------------------------------------
        putCardmarket(this,
            "E1" to "Base Expansion Pack",
            "E2" to "The Town on No Map",
            "E3" to "Wind from the Sea",
            "E4" to "Split Earth",
            "E5" to "Mysterious Mountains")

        // ---- ADV ----------------------------------------------------------
        putCardmarket(this,
            "ADV1" to "ADV Expansion Pack",
            "ADV2" to "Miracle of the Desert",
            "ADV3" to "Rulers of the Heavens",
            "ADV4" to "Magma VS Aqua: Two Ambitions",
            "ADV5" to "Undone Seal",
            "ADV-P" to "ADV Promos")

        // ---- PCG ----------------------------------------------------------
        putCardmarket(this,
            "PCG1" to "Flight of Legends",
            "PCG2" to "Clash of the Blue Sky",
            "PCG3" to "Rocket Gang Strikes Back",
            "PCG4" to "Golden Sky, Silvery Ocean",
            "PCG5" to "Mirage Forest",
            "PCG6" to "Holon Research Tower",
            "PCG7" to "Holon Phantom",
            "PCG8" to "Miracle Crystal",
            "PCG9" to "Offense and Defense of the Furthest Ends",
            "PCG10" to "World Champions Pack",
            "PCG-P" to "PCG Promos")

        // ---- DP -----------------------------------------------------------
        putCardmarket(this,
            "DP1" to "Space-Time Creation",
            "DP2" to "Secret of the Lakes",
            "DP3" to "Shining Darkness",
            "DP4" to "Moonlit Pursuit",
            "DP4" to "Dawn Dash",
            "DP5" to "Cry from the Mysterious",
            "DP5" to "Temple of Anger",
            "DP6" to "Intense Fight in the Destroyed Sky",
            "DP-P" to "DP Promos")

        // ---- DPt ----------------------------------------------------------
        putCardmarket(this,
            "DPT1" to "Galactic's Conquest",
            "DPT2" to "Bonds to the End of Time",
            "DPT3" to "Beat of the Frontier",
            "DPT4" to "Advent of Arceus",
            "DPT-P" to "DPt Promos",
            "PT-P" to "DPt Promos")

        // ---- HGSS ---------------------------------------------------------
        putCardmarketTwin(this, "L1", "L1A" to "HeartGold Collection", "L1B" to "SoulSilver Collection")
        // "L-P" is stored with its hyphen. cardmarketSets("lp") misses "LP", is rewritten to
        // "L-P", and returns ["L-P Promos"].
        putCardmarket(this,
            "L2" to "Reviving Legends",
            "LL" to "Lost Link",
            "L3" to "Clash at the Summit",
            "L-P" to "L-P Promos")

        // ---- BW -----------------------------------------------------------
        putCardmarketTwin(this, "BW1", "BW1A" to "Black Collection", "BW1B" to "White Collection")
        // Non-twin sets between twins go in separate calls, so within each block the insertion
        // order follows the release listing.
        putCardmarket(this, "BW2" to "Red Collection")
        // This stores "BW3A" → ["Hail Blizzard"], "BW3B" → ["Psycho Drive"] and "BW3" → ["Hail
        // Blizzard", "Psycho Drive"].
        putCardmarketTwin(this, "BW3", "BW3A" to "Hail Blizzard", "BW3B" to "Psycho Drive")
        putCardmarket(this,
            "BW4" to "Dark Rush",
            "DS" to "Dragon Selection")
        // Both halves are also reachable through the bare parent code "BW5", the same way as for
        // the other twins.
        putCardmarketTwin(this, "BW5", "BW5A" to "Dragon Blast", "BW5B" to "Dragon Blade")
        putCardmarketTwin(this, "BW6", "BW6A" to "Freeze Bolt", "BW6B" to "Cold Flare")
        putCardmarket(this, "BW7" to "Plasma Gale")
        putCardmarketTwin(this, "BW8", "BW8A" to "Thunder Knuckle", "BW8B" to "Spiral Force")
        // "BW-P" is found directly, and the input "BWP" also reaches it through the promo rewrite.
        putCardmarket(this,
            "SC" to "Shiny Collection",
            "BW9" to "Megalo Cannon",
            "EBB" to "EX Battle Boost",
            "BW-P" to "BW Promos")

        // ---- XY -----------------------------------------------------------
        putCardmarketTwin(this, "XY1", "XY1A" to "Collection X", "XY1B" to "Collection Y")
        putCardmarket(this,
            "XY2" to "Wild Blaze",
            "XY3" to "Rising Fist",
            "XY4" to "Phantom Gate")
        // The split halves are keyed "XY5A" and "XY5B", matching the upper-cased keys of the
        // counterpart table.
        putCardmarketTwin(this, "XY5", "XY5A" to "Gaia Volcano", "XY5B" to "Tidal Storm")
        putCardmarket(this,
            "CP1" to "Magma Gang VS Aqua Gang: Double Crisis",
            "XY6" to "Emerald Break",
            "XY7" to "Bandit Ring",
            "CP2" to "Legendary Shine Collection")
        putCardmarketTwin(this, "XY8", "XY8A" to "Blue Shock", "XY8B" to "Red Flash")
        // CP codes are single sets here, while the counterpart table can give them more than one
        // English primary, for example CP4 → xy8 and xy9.
        putCardmarket(this,
            "XY9" to "Rage of the Broken Heavens",
            "CP3" to "PokéKyun Collection",
            "XY10" to "Awakening Psychic King",
            "CP4" to "Premium Champion Pack")
        putCardmarketTwin(this, "XY11", "XY11A" to "Fever-Burst Fighter", "XY11B" to "Cruel Traitor")
        putCardmarket(this,
            "CP5" to "Mythical & Legendary Dream Shine Collection",
            "CP6" to "Expansion Pack 20th Anniversary",
            "XY-P" to "XY Promos")

        // ---- SM -----------------------------------------------------------
        putCardmarket(this, "SM0" to "Pikachu's New Friends")
        // "SM1" resolves to both names, Sun first and Moon first in this order, because the twin
        // helper appends a before b.
        putCardmarketTwin(this, "SM1", "SM1S" to "Collection Sun", "SM1M" to "Collection Moon")
        // "SM1P" ends in a digit before the P, so the promo rewrite never applies to it. It needs
        // its own key to match the "+" spelling.
        putCardmarket(this,
            "SM1+" to "Strength Expansion Pack Sun & Moon",
            "SM1P" to "Strength Expansion Pack Sun & Moon")
        putCardmarketTwin(this, "SM2", "SM2K" to "Islands Await You", "SM2L" to "Alolan Moonlight")
        // The "+" and "P" spellings appear as pairs for each SM expansion so that either spelling
        // finds the same single name.
        putCardmarket(this,
            "SM2+" to "Facing a New Trial",
            "SM2P" to "Facing a New Trial")
        putCardmarketTwin(this, "SM3", "SM3N" to "Darkness that Consumes Light", "SM3H" to "To Have Seen the Battle Rainbow")
        putCardmarket(this,
            "SM3+" to "Shining Legends JP",
            "SM3P" to "Shining Legends JP")
        putCardmarketTwin(this, "SM4", "SM4S" to "Awakened Heroes", "SM4A" to "Ultradimensional Beasts")
        putCardmarket(this,
            "SM4+" to "GX Battle Boost",
            "SM4P" to "GX Battle Boost")
        putCardmarketTwin(this, "SM5", "SM5S" to "Ultra Sun", "SM5M" to "Ultra Moon")
        // Each code here is unique, so each lookup returns a one-element list.
        putCardmarket(this,
            "SM5+" to "Ultra Force",
            "SM5P" to "Ultra Force",
            "SM6" to "Forbidden Light JP",
            "SM6A" to "Dragon Storm",
            "SM6B" to "Champion Road",
            "SM7" to "Sky-Splitting Charisma",
            "SM7A" to "Thunderclap Spark",
            "SM7B" to "Fairy Rise",
            "SM8" to "Super-Burst Impact",
            "SM8A" to "Dark Order",
            "SM8B" to "GX Ultra Shiny",
            "SM9" to "Tag Bolt",
            "SM9A" to "Night Unison",
            "SM9B" to "Full Metal Wall",
            "SM10" to "Double Blaze",
            "SM10A" to "GG End",
            "SM10B" to "Sky Legend",
            "SM11" to "Miracle Twin",
            "SM11A" to "Remix Bout",
            "SM11B" to "Dream League",
            "SM12" to "Alter Genesis",
            "SM12A" to "Tag Team GX: Tag All Stars",
            "SMP2" to "Great Detective Pikachu",
            "SM-P" to "Sun & Moon Promos")

        // ---- SWSH ---------------------------------------------------------
        putCardmarketTwin(this, "S1", "S1W" to "Sword", "S1H" to "Shield")
        // "S1A" here matches the "S1a" key of the counterpart table after upper-casing.
        putCardmarket(this,
            "S1A" to "VMAX Rising",
            "S2" to "Rebellion Crash",
            "S2A" to "Explosive Flame Walker",
            "S3" to "Infinity Zone",
            "S3A" to "Legendary Heartbeat",
            "S4" to "Shocking Volt Tackle",
            "S4A" to "Shiny Star V")
        // "S5" gets both strike-style names, while the counterpart table has no S5 or S5I entry.
        putCardmarketTwin(this, "S5", "S5I" to "Single Strike Master", "S5R" to "Rapid Strike Master")
        putCardmarket(this, "S5A" to "Matchless Fighters")
        putCardmarketTwin(this, "S6", "S6H" to "Silver Lance", "S6K" to "Jet Black Spirit")
        putCardmarket(this, "S6A" to "Eevee Heroes")
        putCardmarketTwin(this, "S7", "S7D" to "Towering Perfection", "S7R" to "Blue Sky Stream")
        putCardmarket(this,
            "S8" to "Fusion Arts",
            "S8A" to "25th Anniversary Collection",
            "S8B" to "VMAX Climax",
            "S9" to "Star Birth",
            "S9A" to "Battle Region")
        // "S10P" is a direct key whose value is the Space Juggler name. It is not a promo code,
        // and the promo rewrite needs letters only before the P.
        putCardmarketTwin(this, "S10", "S10D" to "Time Gazer", "S10P" to "Space Juggler")
        putCardmarket(this,
            "S10A" to "Dark Phantasma",
            "S10B" to "Pokémon GO Enhanced Expansion Pack")
        // "SD" is an ordinary key. It contains no trailing P, so no rewrite can reach or come from
        // it.
        putCardmarket(this,
            "S11" to "Lost Abyss",
            "S11A" to "Incandescent Arcana",
            "S12" to "Paradigm Trigger",
            "S12A" to "VSTAR Universe",
            "S-P" to "Sword & Shield Promos",
            "SD" to "Start Deck 100")

        // ---- SV -----------------------------------------------------------
        putCardmarketTwin(this, "SV1", "SV1S" to "Scarlet ex", "SV1V" to "Violet ex")
        putCardmarket(this, "SV1A" to "Triplet Beat")
        // "SV2P" resolves to ["Snow Hazard"] directly, while the input "SVP" becomes "SV-P"
        // through the rewrite.
        putCardmarketTwin(this, "SV2", "SV2D" to "Clay Burst", "SV2P" to "Snow Hazard")
        putCardmarket(this,
            "SV2A" to "Pokémon Card 151",
            "SV3" to "Ruler of the Black Flame",
            "SV3A" to "Raging Surf")
        putCardmarketTwin(this, "SV4", "SV4K" to "Ancient Roar", "SV4M" to "Future Flash")
        putCardmarket(this, "SV4A" to "Shiny Treasure ex")
        putCardmarketTwin(this, "SV5", "SV5K" to "Wild Force", "SV5M" to "Cyber Judge")
        putCardmarket(this,
            "SV5A" to "Crimson Haze",
            "SV6" to "Mask of Change",
            "SV6A" to "Night Wanderer",
            "SV7" to "Stellar Miracle",
            "SV7A" to "Paradise Dragona",
            "SV8" to "Super Electric Breaker",
            "SV8A" to "Terastal Festival ex",
            "SV9" to "Battle Partners",
            "SV9A" to "Heat Wave Arena",
            "SV10" to "The Glory of Team Rocket")
        putCardmarketTwin(this, "SV11", "SV11B" to "Black Bolt JP", "SV11W" to "White Flare JP")
        // The promo entry for the SV era, reached by "SV-P" or by "SVP" via the rewrite.
        putCardmarket(this, "SV-P" to "Scarlet & Violet Promos")

        // ---- MEGA ---------------------------------------------------------
        putCardmarketTwin(this, "M1", "M1L" to "Mega Brave", "M1S" to "Mega Symphonia")
        // "M-P" is also reached by "MP", because the rewrite turns a letters-only code ending in P
        // into "<letters>-P".
        putCardmarket(this,
            "M2" to "Inferno X",
            "M2A" to "MEGA Dream ex",
            "M3" to "Nihil Zero",
            "M4" to "Ninja Spinner",
            "M5" to "Abyss Eye",
            "M6" to "Storm Emeralda",
            "M6A" to "30th Celebration JP",
            "MF" to "30th Celebration Premium Deck Set",
            "MC" to "MEGA Start Deck 100 Battle Collection",
            "M-P" to "M-P Promos")
    }

    /**
     * A public list of English codes kept outside both tables and outside any Counterpart.
     */
    val VINTAGE_ERA: List<String> = listOf("base", "gym", "neo", "si")

    /**
     * Each pair becomes one entry whose key is upper-cased and whose era is the same list instance
     * for every pair in the call.
     */
    private fun putCounterparts(
        target: MutableMap<String, Counterpart>,
        era: List<String>,
        vararg pairs: Pair<String, List<String>>,
    ) {
        for ((code, primary) in pairs) {
            // put replaces any existing value, so if a code recurred, the last call would decide
            // its counterpart.
            target.put(code.uppercase(), Counterpart(primary, era))
        }
    }

    /**
     * Unlike putCounterparts, this appends, so a repeated code builds up several names in
     * insertion order.
     */
    private fun putCardmarket(
        target: MutableMap<String, MutableList<String>>,
        vararg pairs: Pair<String, String>,
    ) {
        for ((code, name) in pairs) {
            // "DP4" appears twice above and so ends up as ["Moonlit Pursuit", "Dawn Dash"].
            // Nothing removes duplicates, so the same code-and-name pair added twice would appear
            // twice.
            target.getOrPut(code.uppercase()) { mutableListOf() }.add(name)
        }
    }

    /** Adds both halves under their own codes and both names under the shared parent code. */
    private fun putCardmarketTwin(
        target: MutableMap<String, MutableList<String>>,
        parent: String,
        a: Pair<String, String>,
        b: Pair<String, String>,
    ) {
        // The order a, b, then parent gives each half its own single name and gives the parent [a
        // name, b name]. If the parent already had names, these are appended after them.
        putCardmarket(target, a, b, parent to a.second, parent to b.second)
    }

    /**
     * Returns the Cardmarket names for a code, or an empty list when neither the direct nor the
     * rewritten key exists.
     */
    fun cardmarketSets(code: String): List<String> {
        // uppercase() in Kotlin does not depend on the device locale. trim removes only the outer
        // whitespace, so "S 1A" still misses.
        val upper = code.trim().uppercase()
        // The fallback regex needs the whole string to be letters followed by one P. For example
        // "svp" becomes "SV-P" and returns ["Scarlet & Violet Promos"], while "S10P" hits directly
        // and is never rewritten.
        return cardmarket[upper] ?: cardmarket[upper.replace(Regex("^([A-Z]+)P$"), "$1-P")].orEmpty()
    }

    /**
     * Returns null when neither key matches. A hit can still carry an empty primary, as with "BW"
     * or "XY", where only the era list is filled.
     */
    fun counterpart(code: String): Counterpart? {
        val upper = code.trim().uppercase()
        // The same promo rewrite as in cardmarketSets, for example "smp" becomes "SM-P" and
        // returns Counterpart(["smp"], SM). "SMP2" is a direct key and needs no rewrite.
        return map[upper] ?: map[upper.replace(Regex("^([A-Z]+)P$"), "$1-P")]
    }

    /**
     * Heuristic: the text shows legacy card numbering ("No.3" / "LV.42") and
     * no modern "125/165" fraction, "DPBP", "#123" or "LV.X" marker.
     */
    fun isVintage(rawText: String): Boolean {
        // Any fraction with one to three digits over two or three digits, such as "125/165" or
        // even "12/25", makes the text modern before the legacy markers are checked.
        if (Regex("\\d{1,3}\\s*/\\s*\\d{2,3}").containsMatchIn(rawText)) return false
        // IGNORE_CASE lets this run before upper-casing. "#\s*\d{3}" also matches the first three
        // digits of a longer number, such as "#1234".
        if (Regex("DPBP|#\\s*\\d{3}|LV\\s*\\.\\s*X", RegexOption.IGNORE_CASE).containsMatchIn(rawText)) return false
        // Upper-casing lets the next patterns match mixed-case text like "No.3" or "Lv.42" without
        // a case flag.
        val text = rawText.uppercase()
        // The word boundaries keep "NO" inside a word such as "CASINO.5" from matching. The
        // boundary after the digits rejects four-digit numbers, so "No.1234" fails this pattern
        // while "No.3" and "LV.42" pass.
        return Regex("\\bNO\\s*\\.\\s*\\d{1,3}\\b").containsMatchIn(text) ||
            Regex("\\bLV\\s*\\.\\s*\\d{1,3}\\b").containsMatchIn(text)
    }
}
