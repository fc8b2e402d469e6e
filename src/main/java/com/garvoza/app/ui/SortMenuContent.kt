package com.garvoza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Items of the sort dropdown in InventoryScreen: one entry per SortMode.
internal class SortMenuContent(
    private val sortNameState: MutableState<String>,
    private val sortMenuState: MutableState<Boolean>,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        n: Int
    ) {
        sourceInformation(composer, "C*373@22150L20,373@22182L42,373@22126L99:InventoryScreen.kt#1szjyh")
        // Skip only when no parameter is marked changed and the composer allows it. The items
        // already emitted then stay as they are.
        if ((n and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1159962129,
                    n,
                    -1,
                    "com.garvoza.app.ui.InventoryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (InventoryScreen.kt:372)"
                )
            }
            // One item per SortMode, in declaration order. With no entries the menu opens empty.
            for (sortMode in SortMode.entries) {
                // Each label lambda is remembered at its own position in the loop, so every mode
                // keeps its own label.
                val text = rememberComposableLambda(-926261247, true, SortModeItemLabel(sortMode), composer, 54)
                composer.startReplaceGroup(-1746271574)
                sourceInformation(composer, "CC(remember):InventoryScreen.kt#9igjgp")
                // The click handler is rebuilt only when the name state or this mode's ordinal
                // changes. Otherwise the stored lambda is reused.
                val invalid = composer.changed(sortNameState) or composer.changed(sortMode.ordinal)
                var onClick = composer.rememberedValue()
                if (invalid || onClick == Composer.Empty) {
                    // Selecting a mode stores its name and closes the menu.
                    onClick = {
                        sortNameState.value = sortMode.name
                        sortMenuState.value = false
                    }
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                // Only the text and the click are passed. Every other argument stays at its
                // default.
                DropdownMenuItem(
                    text as (Composer, Int) -> Unit,
                    onClick as () -> Unit,
                    null, null, null, false, null, null, null,
                    composer, 6, 508
                )
            }
            // Closes the trace opened above, under the same condition, so start and end stay
            // paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
