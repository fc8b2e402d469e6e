/*
 * Renders the sales report as one lazy list. SalesReportBody wraps its plain values and callbacks
 * in state adapters, builds a SalesReportScreenBody and invokes it with the scaffold padding. The
 * list runs in this order: the header, then the range selector for month and quarter only, then
 * the totals card, then the empty state when nothing is sold, then one row per sale. A write to
 * period, offset, confirmStart or undoSale goes straight to the screen's callback. Reads of
 * confirmStart and undoSale always give false and null.
 */
package com.garvoza.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.Sale
import com.garvoza.app.data.SalesSummary
import com.garvoza.app.util.euro
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date

/** What the sales report's list shows; [invoke] lays it out. */
internal class SalesReportScreenBody(
    val period: MutableState<String>,
    val offset: MutableIntState,
    val fairStartDate: Long,
    val currentRange: ReportRange,
    val fmt: SimpleDateFormat,
    val summary: SalesSummary,
    val accountZone: ZoneId,
    val filtered: List<Sale>,
    val context: Context,
    val confirmStart: MutableState<Boolean>,
    val undoSale: MutableState<Sale?>,
)

/** The report body; the screen keeps period, offset and its dialogs and hears of changes here. */
@Composable
fun SalesReportBody(
    padding: PaddingValues,
    period: String, onPeriodChange: (String) -> Unit,
    offset: Int, onOffsetChange: (Int) -> Unit,
    fairStart: Long, range: ReportRange, time: SimpleDateFormat, sum: SalesSummary, zone: ZoneId,
    list: List<Sale>, context: Context, onStartFair: () -> Unit, onUndo: (Sale) -> Unit,
) = SalesReportScreenBody(
    Passed({ period }, onPeriodChange), PassedInt({ offset }, onOffsetChange), fairStart, range, time, sum, zone, list,
    context, Passed({ false }) { if (it) onStartFair() }, Passed({ null }) { sale -> sale?.let(onUndo) },
).invoke(padding)

/** A state whose value the caller owns: reads come from [get], writes go to [set]. */
private class Passed<T>(private val get: () -> T, private val set: (T) -> Unit) : MutableState<T> {
    // Nothing is stored here. A read calls the getter lambda, which returns the value captured at
    // the last composition. A write only shows once the caller passes a new value and recomposes.
    override var value: T
        get() = get()
        set(v) = set(v)
    // Supports destructuring, as in val (p, setP) = state, where the second part is the caller's
    // setter.
    override fun component1() = value
    override fun component2() = set
}

/**
 * Int counterpart of Passed, used for offset, so selectors can write intValue and reach
 * onOffsetChange.
 */
private class PassedInt(private val get: () -> Int, private val set: (Int) -> Unit) : MutableIntState {
    override var intValue: Int
        get() = get()
        set(v) = set(v)
    override fun component1() = intValue
    override fun component2() = set
}

@Composable
internal operator fun SalesReportScreenBody.invoke(padding: PaddingValues) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // Gets the period and offset states themselves, so a change made in the header reaches
            // the screen's callbacks.
            SalesReportScreenHeader(
                fairStartDate = fairStartDate,
                period = period,
                offset = offset,
            )
        }

        // Only month and quarter periods can be stepped through
        if (period.value == "month" || period.value == "quarter") {
            // Stepping changes offset through the state, and currentRange comes back from the
            // screen with the new range.
            item { SalesReportScreenRangeSelector(offset = offset, currentRange = currentRange) }
        }

        item {
            SalesReportScreenSummary(
                fmt = fmt,
                fairStartDate = fairStartDate,
                currentRange = currentRange,
                summary = summary,
                accountZone = accountZone,
                filtered = filtered,
                context = context,
                period = period,
                confirmStart = confirmStart,
            )
        }

        // This is added on top of the rows, and items with a count of zero adds nothing, so an
        // empty list shows only this message.
        if (filtered.isEmpty()) {
            item { SalesReportScreenEmpty() }
        }

        // Every sale id in filtered must be unique, because Compose rejects duplicate keys in a
        // lazy list. Keys keep row state bound to the sale when the list changes.
        items(
            count = filtered.size,
            key = { index -> filtered[index].id },
        ) { index ->
            filtered[index].SaleRow(
                fmt = fmt,
                undoSale = undoSale,
            )
        }
    }
}

/** Totals of the period; the fair's start and the button that starts a new fair. */
@Composable
private fun SalesReportScreenSummary(
    fmt: SimpleDateFormat, fairStartDate: Long, currentRange: ReportRange, summary: SalesSummary,
    accountZone: ZoneId, filtered: List<Sale>, context: Context, period: MutableState<String>,
    confirmStart: MutableState<Boolean>,
) {
    SectionCard {
        Text(currentRange.label, style = MaterialTheme.typography.titleMedium)
        Text("${summary.cards} kaarten · omzet ${euro(summary.revenue)}", style = MaterialTheme.typography.titleLarge)
        // The check uses a small threshold rather than zero, so a leftover such as 0.001 is not
        // shown as a discount.
        if (summary.discount > 0.004) Text("Korting gegeven: ${euro(summary.discount)}")
        // Profit appears only when some revenue has a known purchase price. A null marginPercent
        // drops the bracket, and toInt cuts 37.9 down to 37.
        if (summary.knownRevenue > 0) Text("Winst ${euro(summary.profit)}" + (summary.marginPercent?.let { " (marge ${it.toInt()}%)" } ?: ""))
        if (summary.unknownCards > 0)
            Text("Bij ${summary.unknownCards} kaart(en) is de inkoopprijs onbekend.", style = MaterialTheme.typography.bodySmall)
        // The start date shows only for the fair period and only once a start time above zero is
        // set.
        if (period.value == "fair" && fairStartDate > 0)
            Text("Beurs gestart ${fmt.format(Date(fairStartDate))}", style = MaterialTheme.typography.bodySmall)
        // This only sets the state. With SalesReportBody, writing true calls onStartFair at once.
        OutlinedButton(onClick = { confirmStart.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text(if (fairStartDate > 0) "Nieuwe beurs starten" else "Beurs starten")
        }
    }
}

@Composable
private fun SalesReportScreenEmpty() = EmptyState("Geen verkopen", "In deze periode is nog niets verkocht.")

/** One sale: what, when, for how much; undo puts the card back in stock. */
@Composable
private fun Sale.SaleRow(fmt: SimpleDateFormat, undoSale: MutableState<Sale?>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${quantity}× $name", style = MaterialTheme.typography.bodyLarge)
            // A blank codeLabel is filtered out, so the line holds just the formatted time, with
            // no leading separator.
            Text(listOf(codeLabel, fmt.format(Date(at))).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(euro(total), style = MaterialTheme.typography.titleSmall)
        // Hands this sale to the screen. With SalesReportBody, that write calls onUndo.
        TextButton(onClick = { undoSale.value = this@SaleRow }) { Text("Ongedaan") }
    }
}
