package com.garvoza.app.data

import kotlin.math.floor

/**
 * Verdeelt een basket-bedrag over regels (prijs, aantal), proportioneel op prijs × aantal
 * (of op aantal als alle prijzen nul zijn), naar stukprijzen die op de hele cent afgerond
 * zijn. Een resterend bedrag gaat naar de eerste regel met aantal 1 (anders de eerste regel).
 */
fun distributeTotal(lines: List<Pair<Double, Int>>, total: Double): List<Double> {
    // An empty basket gets no prices, so the weight sum below is never taken over nothing.
    if (lines.isEmpty()) return emptyList()
    val sumMkt = lines.sumOf { (m, q) -> m * q }
    // If every price is zero, weights fall back to quantity. For example, (0,2) and (0,1) split
    // the total 2:1.
    val w = if (sumMkt > 0) lines.map { (m, q) -> m * q } else lines.map { (_, q) -> q.toDouble() }
    val ws = w.sum()
    val units = lines.mapIndexed { i, (_, q) ->
        val r = (w[i] * total / ws) / q
        // Flooring to whole cents keeps each unit at or below its exact share. For example, 10.00
        // over three units gives 3.33.
        floor(r * 100) / 100.0
    }.toMutableList()
    var assigned = units.indices.sumOf { units[it] * lines[it].second }
    var rem = cents(total - assigned)
    if (rem > 0) {
        // A quantity-1 line can take any leftover cent exactly.
        val ti = lines.indexOfFirst { it.second == 1 }.let { if (it >= 0) it else 0 }
        val q = lines[ti].second
        // Only whole cents per unit are added. For example, a remainder of 0.05 at quantity 2 adds
        // 0.02 per unit.
        units[ti] = cents(units[ti] + floor(rem / q * 100) / 100.0)
        assigned = units.indices.sumOf { units[it] * lines[it].second }
        rem = cents(total - assigned)
        // Only a single-unit line takes the final remainder.
        if (rem > 0 && q == 1) units[ti] = cents(units[ti] + rem)
    }
    return units
}
