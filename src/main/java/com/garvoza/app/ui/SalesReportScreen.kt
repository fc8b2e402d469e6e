/*
 * Works out report periods from a period name and offset, and shows a Compose screen of the view
 * model's sales within the chosen period. The period and offset state feed reportRange. The sales
 * list is then filtered to that range, sorted and summed, and handed to SalesReportBody with
 * callbacks. Those callbacks only set dialog state. The dialogs then call vm.startFair or
 * vm.undoSale after the user confirms.
 */
package com.garvoza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.garvoza.app.data.Sale
import com.garvoza.app.data.salesSummary
import com.garvoza.app.util.CsvExport
import com.garvoza.app.util.euro
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale

// Dutch month names used in month titles
val MONTHS_NL = listOf(
    "januari", "februari", "maart", "april", "mei", "juni",
    "juli", "augustus", "september", "oktober", "november", "december"
)

/**
 * Midnight in the zone as epoch milliseconds, used for both the inclusive start and exclusive end.
 * So "today" ends at the next midnight, and "week" starts six days back, covering seven days with
 * today.
 */
private fun startMillis(zone: ZoneId, date: LocalDate): Long =
    date.atStartOfDay(zone).toInstant().toEpochMilli()

/** A report period: sales with from <= at < to, shown under [label]. */
data class ReportRange(val from: Long, val to: Long, val label: String)

/**
 * Compute the [ReportRange] for the given period selector and offset.
 *
 * @param period  One of "fair", "today", "week", "month", "quarter", or anything else → "Alles".
 * @param offset  0 = current period, 1 = previous, etc. Only used for month/quarter.
 * @param today   The current date.
 * @param fairStart Epoch-ms when the fair was started; 0 means never started.
 * @param zone    Time zone for day-boundary calculations (defaults to system zone).
 */
fun reportRange(
    period: String,
    offset: Int,
    today: LocalDate,
    fairStart: Long,
    zone: ZoneId = ZoneId.systemDefault()
): ReportRange = when (period) {
    "fair" -> ReportRange(fairStart, Long.MAX_VALUE, "Deze beurs")
    "today" -> ReportRange(
        startMillis(zone, today),
        startMillis(zone, today.plusDays(1)),
        "Vandaag"
    )
    "week" -> ReportRange(
        startMillis(zone, today.minusDays(6)),
        startMillis(zone, today.plusDays(1)),
        "Laatste 7 dagen"
    )
    "month" -> {
        // Offset counts whole months back from today's month. For example, with today in month 3
        // and offset 2, m is month 1, so the label uses MONTHS_NL[0].
        val m = YearMonth.from(today).minusMonths(offset.toLong())
        ReportRange(
            startMillis(zone, m.atDay(1)),
            startMillis(zone, m.plusMonths(1).atDay(1)),
            "${MONTHS_NL[m.monthValue - 1]} ${m.year}"
        )
    }
    "quarter" -> {
        // Snap today to the first month of its quarter, then step back `offset` quarters.
        val thisQ = YearMonth.of(today.year, ((today.monthValue - 1) / 3) * 3 + 1)
        // Example: today in month 8 gives ((8 - 1) / 3) * 3 + 1 = 7, so thisQ starts in month 7.
        // With offset 1, q starts in month 4, and the label is Q((4 - 1) / 3 + 1) = Q2. YearMonth
        // carries the year back when stepping past month 1.
        val q = thisQ.minusMonths(offset * 3L)
        ReportRange(
            startMillis(zone, q.atDay(1)),
            startMillis(zone, q.plusMonths(3).atDay(1)),
            "Q${(q.monthValue - 1) / 3 + 1} ${q.year}"
        )
    }
    else -> ReportRange(0, Long.MAX_VALUE, "Alles")
}

@Composable
fun SalesReportScreen(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Collected as Compose state, so each new sales emission recomposes and refilters.
    val sales by vm.sales.collectAsState()
    // A value of 0 means no fair has been started. Then "fair" covers everything from epoch 0 and
    // is not the default.
    val fairStart: Long = vm.settings.fairStartedAt
    // Read on every recomposition and used as a remember key, so a recomposition after midnight
    // shifts the day-based ranges.
    val today = LocalDate.now()
    // Default to the running fair, otherwise to today.
    var period by rememberSaveable { mutableStateOf(if (fairStart > 0) "fair" else "today") }
    // Only read by the month and quarter branches of reportRange. Like period, it survives
    // configuration changes.
    var offset by rememberSaveable { mutableIntStateOf(0) }
    // Fixed for the composition, which is why it is not a key of the range below.
    val zone = remember { ZoneId.systemDefault() }

    // Recomputed only when period, offset, today or fairStart changes.
    val range = remember(period, offset, today, fairStart) {
        reportRange(period, offset, today, fairStart, zone)
    }

    // Same half-open test as ReportRange: from inclusive, to exclusive. Newest sales come first.
    val list = sales
        .filter { it.at >= range.from && it.at < range.to }
        .sortedByDescending { it.at }
    val sum = salesSummary(list)

    var confirmStart by remember { mutableStateOf(false) }
    // Set by the body to the sale the user picked. A non-null value shows the undo dialog.
    var undo by remember { mutableStateOf<Sale?>(null) }
    // Remembered so the formatter is built once, then passed to the body for sale times.
    val time = remember { SimpleDateFormat("EEE d MMM HH:mm", Locale("nl", "NL")) }

    // The share action exports exactly the filtered list. It is disabled when that list is empty.
    ScreenScaffold(
        title = "Verkocht",
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Terug")
            }
        },
        actions = {
            IconButton(
                onClick = { CsvExport.shareSales(context, list) },
                enabled = list.isNotEmpty()
            ) { Icon(Icons.Default.Share, contentDescription = "Delen") }
        }
    ) {
        SalesReportBody(
            padding = it,
            period = period,
            onPeriodChange = { period = it },
            offset = offset,
            onOffsetChange = { offset = it },
            fairStart = fairStart,
            range = range,
            time = time,
            sum = sum,
            zone = zone,
            list = list,
            context = context,
            onStartFair = { confirmStart = true },
            onUndo = { undo = it }
        )
    }

    if (confirmStart) {
        // The title changes depending on whether a fair already exists. Confirming closes the
        // dialog, starts the fair and switches period to "fair" so the new fair is shown.
        AlertDialog(
            onDismissRequest = { confirmStart = false },
            title = { Text(if (fairStart > 0) "Nieuwe beurs starten?" else "Beurs starten?") },
            text = {
                Text("Er wordt een nieuwe beurs aangemaakt. " +
                    "De verkopen van deze beurs blijven bewaard — je bladert eruit met de pijltjes.")
            },
            confirmButton = {
                TextButton(onClick = { confirmStart = false; vm.startFair(); period = "fair" }) {
                    Text("Starten")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmStart = false }) { Text("Annuleren") }
            }
        )
    }

    // Confirming clears undo first, then passes the captured sale to vm.undoSale.
    undo?.let { sale ->
        AlertDialog(
            onDismissRequest = { undo = null },
            title = { Text("Verkoop ongedaan maken?") },
            text = {
                Text("${sale.quantity}× ${sale.name} voor ${euro(sale.total)}. " +
                    "De kaart gaat terug in je voorraad.")
            },
            confirmButton = {
                TextButton(onClick = { undo = null; vm.undoSale(sale) }) { Text("Ongedaan maken") }
            },
            dismissButton = {
                TextButton(onClick = { undo = null }) { Text("Annuleren") }
            }
        )
    }
}
