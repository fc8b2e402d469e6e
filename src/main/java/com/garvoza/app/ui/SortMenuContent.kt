package com.garvoza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garvoza.app.data.InventoryItem

/** Orders of the inventory list; [label] is what the sort chip and the menu show. */
enum class SortMode(val label: String, val order: Comparator<InventoryItem>) {
    NEWEST("Nieuwste", compareByDescending { it.addedAt }),
    VALUE("Waarde", compareByDescending<InventoryItem> { it.unitValue ?: 0.0 }),
    NAME("Naam", compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }),
    SET("Set en nummer", compareBy<InventoryItem>({ it.setCode ?: it.setName }, { it.number.toIntOrNull() }, { it.number })),
}

// Items of the sort dropdown in InventoryScreen: one entry per SortMode.
@Composable
internal fun ColumnScope.SortMenuContent(
    sortNameState: MutableState<String>,
    sortMenuState: MutableState<Boolean>,
) {
    // One item per SortMode, in declaration order. With no entries the menu opens empty.
    for (sortMode in SortMode.entries) {
        // Only the text and the click are passed. Every other argument stays at its
        // default.
        DropdownMenuItem(
            text = { SortModeItemLabel(sortMode) },
            // Selecting a mode stores its name and closes the menu.
            onClick = {
                sortNameState.value = sortMode.name
                sortMenuState.value = false
            },
        )
    }
}

@Composable
private fun SortModeItemLabel(sortMode: SortMode) = Text(sortMode.label)
