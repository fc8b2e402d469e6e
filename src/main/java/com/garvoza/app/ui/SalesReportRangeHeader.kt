/*
 * Shows a back arrow, the label of the given ReportRange, and a forward arrow. Each arrow changes
 * a shared period offset. SalesReportScreenRangeSelector wraps the class and runs it inside the
 * caller's lazy item. This row only changes the offset, and the label comes from whatever range is
 * passed in.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

private class SalesReportRangeHeader(
    private val offset: MutableIntState,
    private val range: ReportRange,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The offset counts periods back from the current one.
            androidx.compose.material3.IconButton(onClick = {
                offset.value += 1
            }) { Icon(Icons.Default.ChevronLeft, "Anterior") }
            // weight(1f) gives the label all the width the two buttons leave free, so the centred
            // text sits midway between the arrows.
            Text(
                range.label,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center
            )
            // Forward is enabled only while the offset is above zero. For example, from 2 it goes
            // to 1 and then 0, and then the button is disabled, so this button never makes the
            // offset negative.
            androidx.compose.material3.IconButton(
                onClick = { offset.value -= 1 },
                enabled = offset.value > 0
            ) { Icon(Icons.Default.ChevronRight, "Siguiente") }
        }
    }

}

/** Previous / next month or quarter around the range's label. */
@Composable
internal fun LazyItemScope.SalesReportScreenRangeSelector(offset: MutableIntState, currentRange: ReportRange) =
    SalesReportRangeHeader(offset, currentRange).invoke(this)
