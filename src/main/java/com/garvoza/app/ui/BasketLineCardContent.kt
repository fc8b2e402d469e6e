package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.BasketLine
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.util.euro

@Composable
private fun BasketLineCard(vm: AppViewModel, item: InventoryItem, line: BasketLine, unit: Double?, paying: Double?) {
    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CardImage(item.photoPath, item.imageUrl, 48.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleSmall)
            // Blank parts are dropped so no stray separator appears.
            Text(listOf(item.setName, item.codeLabel).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Falls back to condition when there is no grade label.
                Pill(item.gradeLabel ?: item.condition)
                if (line.quantity > 1) Pill("${line.quantity}×")
                if (line.price != null) Pill("eigen prijs")
                // Warns when the basket asks for more copies than are in stock.
                if (line.quantity > item.quantity) Pill("maar ${item.quantity} op voorraad", danger = true)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The total is the unit price times the quantity, e.g. 2.50 × 3 shows 7.50; with no
            // unit price it shows "geen prijs" in the error colour.
            Text(
                if (unit != null) euro(unit * line.quantity.toDouble()) else "geen prijs",
                style = MaterialTheme.typography.titleMedium,
                color = if (unit != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
            )
            // Only shown when the paying price differs from the unit price by more than rounding
            if (paying != null && unit != null && kotlin.math.abs(paying - unit) > 0.004)
                Text("wordt ${euro(paying)} p/st", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        // Keyed on both vm and line so the click always removes the line currently shown; a lambda
        // kept from an earlier line would remove that one instead.
        IconButton(onClick = remember(vm, line) { { vm.basketRemoveLine(line) } } ) { Icon(Icons.Default.Delete, null) }
    }
}
