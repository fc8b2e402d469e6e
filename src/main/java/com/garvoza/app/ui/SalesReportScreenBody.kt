package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal operator fun SalesReportScreenBody.invoke(padding: PaddingValues) {
    // The item lambdas below capture these locals.
    val periodState = period
    val offsetState = offset
    val fairStart = fairStartDate
    val range = currentRange
    val time = fmt
    val sum = summary
    val zone = accountZone
    val list = filtered
    val accountContext = context
    val confirmStartState = confirmStart
    val undoState = undoSale
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            SalesReportScreenHeader(
                fairStartDate = fairStart,
                period = periodState,
                offset = offsetState,
            )
        }

        // Only month and quarter periods can be stepped through
        if (periodState.value == "month" || periodState.value == "quarter") {
            item { SalesReportScreenRangeSelector(offset = offsetState, currentRange = range) }
        }

        item {
            SalesReportScreenSummary(
                fmt = time,
                fairStartDate = fairStart,
                currentRange = range,
                summary = sum,
                accountZone = zone,
                filtered = list,
                context = accountContext,
                period = periodState,
                confirmStart = confirmStartState,
            )
        }

        // The empty placeholder is added below the header and summary, not in place of them. With
        // an empty list, the items call below adds no rows.
        if (list.isEmpty()) {
            item { SalesReportScreenEmpty() }
        }

        // Row keys come from each sale's id, so ids must be unique within the list, or LazyColumn
        // throws. Keys also keep each row's state with its own sale when the list changes.
        items(
            count = list.size,
            key = { index -> list[index].id },
        ) { index ->
            (list[index]).invoke(
                fmt = time,
                undoSale = undoState,
            )
        }
    }
}
