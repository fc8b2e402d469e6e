/*
 * Draws a horizontally scrolling row of filter chips that set a shared report period string and
 * reset a shared navigation offset. SalesReportScreenHeader builds a SalesReportFilterRow from its
 * arguments and runs it inside the caller's lazy item. The chips therefore read and write the
 * caller's own state holders. A chip shows as selected when the period string equals its key.
 * Tapping a chip goes through pick, which writes that chip's key and sets the offset to zero.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps references to the caller's state objects, so a chip tap recomposes any code that reads
 * period or offset.
 */
private class SalesReportFilterRow(
    private val fairStart: Long,
    private val period: MutableState<String>,
    private val offset: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The six chips can be wider than the screen, so the row scrolls sideways instead of
        // wrapping, and rememberScrollState keeps its position across recompositions.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The fair chip is only offered once a fair start is known.
            if (fairStart > 0L) {
                // Selection is a plain string comparison. If the period is still "fair" while
                // fairStart is 0 or below, no chip shows as selected.
                androidx.compose.material3.FilterChip(
                    selected = period.value == "fair",
                    onClick = { period.pick("fair", offset) },
                    label = { Text("Feria") },
                )
            }
            androidx.compose.material3.FilterChip(selected = period.value == "today", onClick = {
                period.pick(
                    "today", offset
                )
            }, label = { Text("Hoy") })
            androidx.compose.material3.FilterChip(selected = period.value == "week", onClick = {
                period.pick(
                    "week", offset
                )
            }, label = { Text("Semana") })
            androidx.compose.material3.FilterChip(selected = period.value == "month", onClick = {
                period.pick(
                    "month", offset
                )
            }, label = { Text("Mes") })
            androidx.compose.material3.FilterChip(selected = period.value == "quarter", onClick = {
                period.pick(
                    "quarter", offset
                )
            }, label = { Text("Trimestre") })
            androidx.compose.material3.FilterChip(selected = period.value == "all", onClick = {
                period.pick(
                    "all", offset
                )
            }, label = { Text("Todo") })
        }
    }

    // Switching the period resets the navigation offset to the current one.
    private fun MutableState<String>.pick(p: String, offset: MutableIntState) {
        // Zeroing the offset keeps a back-count from the old period from carrying over. For
        // example, being 3 months back would otherwise become 3 weeks back after switching to
        // "week".
        value = p;
        offset.intValue = 0
    }

}

/** The period chips, as the report list's first item. */
@Composable
internal fun LazyItemScope.SalesReportScreenHeader(fairStartDate: Long, period: MutableState<String>, offset: MutableIntState) =
    SalesReportFilterRow(fairStartDate, period, offset).invoke(this)
