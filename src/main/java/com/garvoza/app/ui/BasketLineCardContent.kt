/*
 * Draws one basket line as a tappable row with the card image, name, set and code, status pills,
 * the line total with an optional differing per-card price, and buttons to step the quantity or
 * remove the line.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.BasketLine
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.util.euro

/**
 * One basket line: [paying] is this line's share of the agreed total per card; a tap edits the
 * line, the buttons step its quantity or remove it.
 */
@Composable
fun BasketLineRow(
    line: BasketLine, item: InventoryItem, markup: Double, paying: Double?,
    onEdit: () -> Unit, onMinus: () -> Unit, onPlus: () -> Unit, onRemove: () -> Unit,
) {
    // The line's own price wins over the item's sticker price with markup applied; when neither
    // yields a value, unit is null and the row shows "geen prijs" in the error colour.
    val unit = line.price ?: item.stickerPrice(markup)
    Row(Modifier.clickable(onClick = onEdit).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CardImage(item.photoPath, item.imageUrl, 48.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleSmall)
            // Blank parts are dropped before joining, so a missing set name or code leaves no
            // stray separator.
            Text(listOf(item.setName, item.codeLabel).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A grade label, when present, is shown in place of the plain condition.
                Pill(item.gradeLabel ?: item.condition)
                if (line.quantity > 1) Pill("${line.quantity}×")
                if (line.price != null) Pill("eigen prijs")
                // Warns in danger style when the line asks for more copies than are in stock, e.g.
                // quantity 3 against 2 in stock.
                if (line.quantity > item.quantity) Pill("maar ${item.quantity} op voorraad", danger = true)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The shown amount is the line total, e.g. unit 2.50 × quantity 3 gives 7.50.
            Text(
                if (unit != null) euro(unit * line.quantity) else "geen prijs",
                style = MaterialTheme.typography.titleMedium,
                color = if (unit != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
            )
            // Only shown when the paying price differs from the unit price by more than rounding
            if (paying != null && unit != null && kotlin.math.abs(paying - unit) > 0.004)
                // The 0.004 tolerance hides the note when paying and unit differ only by rounding,
                // e.g. 2.503 against 2.50.
                Text("wordt ${euro(paying)} p/st", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            // The step buttons stand under the price, so the name column keeps its width.
            Row {
                // Disabled at quantity 1, so stepping down never reaches zero; dropping the line
                // goes through the delete button.
                IconButton(onClick = onMinus, enabled = line.quantity > 1) { Icon(Icons.Default.Remove, "Eén minder") }
                // Disabled once quantity reaches the item's stock, and stays disabled while
                // quantity is already above it.
                IconButton(onClick = onPlus, enabled = line.quantity < item.quantity) { Icon(Icons.Default.Add, "Eén meer") }
                IconButton(onClick = onRemove) { Icon(Icons.Default.Delete, "Verwijderen") }
            }
        }
    }
}
