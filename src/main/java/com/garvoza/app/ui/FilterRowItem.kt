package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvoza.app.data.PriceAlert
import com.garvoza.app.util.euro

// Filter row of the inventory list: filter chips on the left, sort chip with its dropdown on the right.
@Composable
internal fun FilterRowItem(
    onlyAboveState: MutableState<Boolean>,
    alerts: Map<String, PriceAlert>,
    repriceOnly: Boolean,
    vm: AppViewModel,
    stickers: Boolean,
    onlyNoLabelState: MutableState<Boolean>,
    threshold: Double,
    sortMenuState: MutableState<Boolean>,
    sort: SortMode,
    sortNameState: MutableState<String>,
) {
    // Children are spaced 8 dp apart and centred vertically within the row.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // "Only above threshold" chip
        FilterChip(
            selected = onlyAboveState.value,
            onClick = { onlyAboveState.value = !onlyAboveState.value },
            label = { ThresholdChipLabel(threshold) },
        )

        // Reprice chip, shown only when there are price alerts
        // With an empty alert map the reprice chip is not shown at all.
        if (!alerts.isEmpty()) {
            // The chip's selected state comes from the repriceOnly value passed into this
            // item, not from reading the view model here.
            FilterChip(
                selected = repriceOnly,
                onClick = { vm.repriceOnly = !vm.repriceOnly },
                label = { PriceAlertLabel(alerts) },
            )
        }

        // "No label" chip, shown only when stickers are enabled
        if (stickers) {
            FilterChip(
                selected = onlyNoLabelState.value,
                onClick = { onlyNoLabelState.value = !onlyNoLabelState.value },
                label = { Text("Zonder label") },
            )
        }
        // A weight of 1 takes all leftover width, which pushes the sort box to the right edge.
        Spacer(Modifier.weight(1f))

        // The box gives the dropdown an anchor next to the sort chip.
        Box {
            // Sort chip opening the sort menu. Never shown as selected. It only opens the menu.
            FilterChip(
                selected = false,
                onClick = { sortMenuState.value = true },
                label = { SortModeChipLabel(sort) },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.Sort, null) },
            )
            // Dismissing the menu, by tapping outside or pressing back, only clears the open flag.
            // The chosen sort name is left as it is.
            DropdownMenu(expanded = sortMenuState.value, onDismissRequest = { sortMenuState.value = false }) {
                SortMenuContent(sortNameState, sortMenuState)
            }
        }
    }
}

@Composable
private fun ThresholdChipLabel(threshold: Double) = Text("Vanaf ${euro(threshold)}")

@Composable
private fun PriceAlertLabel(alerts: Map<String, PriceAlert>) = Text("Herprijzen (${alerts.size})")

@Composable
private fun SortModeChipLabel(sort: SortMode) = Text(sort.label)
