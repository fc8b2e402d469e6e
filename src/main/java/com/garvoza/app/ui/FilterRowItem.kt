package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

import com.garvoza.app.data.PriceAlert

// Filter row of the inventory list: filter chips on the left, sort chip with its dropdown on the right.
internal class FilterRowItem(
    private val onlyAboveState: MutableState<Boolean>,
    private val alerts: Map<String, PriceAlert>,
    private val repriceOnly: Boolean,
    private val vm: AppViewModel,
    private val stickers: Boolean,
    private val onlyNoLabelState: MutableState<Boolean>,
    private val threshold: Double,
    private val sortMenuState: MutableState<Boolean>,
    private val sort: SortMode,
    private val sortNameState: MutableState<String>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        composer: Composer,
        n: Int
    ) {
        sourceInformation(composer, "C352@20776L1545:InventoryScreen.kt#1szjyh")
        // Same skip rule as the other row content. Nothing below runs when no parameter changed
        // and skipping is allowed.
        if ((n and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1051897406,
                    n,
                    -1,
                    "com.garvoza.app.ui.InventoryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (InventoryScreen.kt:352)"
                )
            }
            val verticalAlignment = Alignment.CenterVertically
            val spacedBy = Arrangement.spacedBy(8.dp)

            // Row
            sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo")
            val rowModifier: Modifier = Modifier
            // Children are spaced 8 dp apart and centred vertically within the row.
            val rowMeasurePolicy = rowMeasurePolicy(spacedBy as Arrangement.Horizontal, verticalAlignment, composer, 54)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val rowKeyHash = composer.compoundKeyHash
            val rowLocalMap = composer.currentCompositionLocalMap
            val rowMaterialized = composer.materializeModifier(rowModifier)
            val rowFactory = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            // Layout nodes can only be emitted through a node applier. Any other applier fails
            // here before a node is created.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new row node is built. On later passes the existing node is
            // reused and only its properties are updated.
            if (composer.inserting) {
                composer.createNode(rowFactory)
            } else {
                composer.useNode()
            }
            val rowUpdater = Updater<ComposeUiNode>(composer)
            rowUpdater.set(rowMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
            rowUpdater.set(rowLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setRowKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only on insert or when it differs from the
            // stored one. Unchanged rows skip the write.
            if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                composer.updateRememberedValue(rowKeyHash)
                composer.apply(rowKeyHash, setRowKeyHash)
            }
            rowUpdater.set(rowMaterialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -407735110, "C101@5232L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            sourceInformationMarkerStart(composer, 1528902148, "C353@20945L26,353@20981L36,353@20902L116,363@21539L27,364@21587L716:InventoryScreen.kt#1szjyh")

            // "Only above threshold" chip
            val onlyAbove = onlyAboveState.value
            // Each remember group holds one lambda. It is rebuilt only when its state object
            // changes or nothing is stored yet.
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):InventoryScreen.kt#9igjgp")
            val onlyAboveChanged = composer.changed(onlyAboveState)
            var toggleOnlyAbove = composer.rememberedValue()
            if (onlyAboveChanged || toggleOnlyAbove == Composer.Empty) {
                toggleOnlyAbove = {
                    onlyAboveState.value = !onlyAboveState.value
                }
                composer.updateRememberedValue(toggleOnlyAbove)
            }
            composer.endReplaceGroup()
            val thresholdLabel = rememberComposableLambda(1938351449, true, ThresholdChipLabel(threshold), composer, 54)
            FilterChip(onlyAbove, toggleOnlyAbove as () -> Unit, thresholdLabel as (Composer, Int) -> Unit, null, false, null, null, null, null, null, null, null, composer, 384, 0, 4088)

            // Reprice chip, shown only when there are price alerts
            composer.startReplaceGroup(-1059055963)
            sourceInformation(composer, "356@21164L36,357@21238L39,355@21090L214")
            // With an empty alert map the reprice chip is not shown at all.
            if (!alerts.isEmpty()) {
                composer.startReplaceGroup(5004770)
                sourceInformation(composer, "CC(remember):InventoryScreen.kt#9igjgp")
                // The toggle is keyed on the view-model instance. A new instance gets a fresh
                // lambda that flips that instance's flag.
                val vmChanged = composer.changedInstance(vm)
                var toggleReprice = composer.rememberedValue()
                if (vmChanged || toggleReprice == Composer.Empty) {
                    toggleReprice = {
                        vm.repriceOnly = !vm.repriceOnly
                    }
                    composer.updateRememberedValue(toggleReprice)
                }
                composer.endReplaceGroup()
                val repriceLabel = rememberComposableLambda(-668510220, true, PriceAlertLabel(alerts), composer, 54)
                // The chip's selected state comes from the repriceOnly value passed into this
                // item, not from reading the view model here.
                FilterChip(repriceOnly, toggleReprice as () -> Unit, repriceLabel as (Composer, Int) -> Unit, null, false, null, null, null, null, null, null, null, composer, 384, 0, 4088)
            }
            composer.endReplaceGroup()

            // "No label" chip, shown only when stickers are enabled
            composer.startReplaceGroup(-1059046223)
            sourceInformation(composer, "361@21432L30,361@21387L109")
            // When stickers is false the group stays empty, and no "no label" toggle is
            // remembered.
            if (stickers) {
                val onlyNoLabel = onlyNoLabelState.value
                composer.startReplaceGroup(5004770)
                sourceInformation(composer, "CC(remember):InventoryScreen.kt#9igjgp")
                val onlyNoLabelChanged = composer.changed(onlyNoLabelState)
                var toggleOnlyNoLabel = composer.rememberedValue()
                if (onlyNoLabelChanged || toggleOnlyNoLabel == Composer.Empty) {
                    toggleOnlyNoLabel = {
                        onlyNoLabelState.value = !onlyNoLabelState.value
                    }
                    composer.updateRememberedValue(toggleOnlyNoLabel)
                }
                composer.endReplaceGroup()
                FilterChip(onlyNoLabel, toggleOnlyNoLabel as () -> Unit, `ComposableSingletons$InventoryScreenKt`.`lambda$714257067`, null, false, null, null, null, null, null, null, null, composer, 384, 0, 4088)
            }
            composer.endReplaceGroup()
            // A weight of 1 takes all leftover width, which pushes the sort box to the right edge.
            Spacer(with(rowScope) { Modifier.weight(1f) }, composer, 0)

            // Box
            sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)71@3423L130:Box.kt#2w3rfo")
            val boxModifier: Modifier = Modifier
            // The box aligns its content top-start without propagating minimum constraints. It
            // gives the dropdown an anchor next to the sort chip.
            val boxMeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val boxKeyHash = composer.compoundKeyHash
            val boxLocalMap = composer.currentCompositionLocalMap
            val boxMaterialized = composer.materializeModifier(boxModifier)
            val boxFactory = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(boxFactory)
            } else {
                composer.useNode()
            }
            val boxUpdater = Updater<ComposeUiNode>(composer)
            boxUpdater.set(boxMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
            boxUpdater.set(boxLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setBoxKeyHash = ComposeUiNode.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                composer.updateRememberedValue(boxKeyHash)
                composer.apply(boxKeyHash, setBoxKeyHash)
            }
            boxUpdater.set(boxMaterialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -2146730711, "C72@3468L9:Box.kt#2w3rfo")
            sourceInformationMarkerStart(composer, 1636351615, "C367@21713L19,368@21770L20,365@21617L312,371@22007L20,371@22029L252,371@21954L327:InventoryScreen.kt#1szjyh")

            // Sort chip opening the sort menu
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):InventoryScreen.kt#9igjgp")
            var openSortMenu = composer.rememberedValue()
            // This remember has no key, so the lambda is built once and then kept for as long as
            // this group stays in the composition.
            if (openSortMenu == Composer.Empty) {
                openSortMenu = {
                    sortMenuState.value = true
                }
                composer.updateRememberedValue(openSortMenu)
            }
            composer.endReplaceGroup()
            val sortLabel = rememberComposableLambda(1619486751, true, SortModeChipLabel(sort), composer, 54)
            val leadingIcon = `ComposableSingletons$InventoryScreenKt`.`lambda$-1883417950`
            // Never shown as selected. It only opens the menu.
            FilterChip(false, openSortMenu as () -> Unit, sortLabel as (Composer, Int) -> Unit, null, false, leadingIcon, null, null, null, null, null, null, composer, 197046, 0, 4056)

            // Sort dropdown
            val expanded = sortMenuState.value
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):InventoryScreen.kt#9igjgp")
            var closeSortMenu = composer.rememberedValue()
            // Dismissing the menu, by tapping outside or pressing back, only clears the open flag.
            // The chosen sort name is left as it is.
            if (closeSortMenu == Composer.Empty) {
                closeSortMenu = {
                    sortMenuState.value = false
                }
                composer.updateRememberedValue(closeSortMenu)
            }
            composer.endReplaceGroup()
            // This key matches the trace key used inside SortMenuContent.
            val menuContent = rememberComposableLambda(1159962129, true, SortMenuContent(sortNameState, sortMenuState), composer, 54)
            // The menu is placed inside the box, so it anchors to the sort chip. It is visible
            // only while the open flag is true.
            DropdownMenu(expanded, closeSortMenu as () -> Unit, null, 0L, null, null, null, 0L, 0f, 0f, null, menuContent as (Any?, Composer, Int) -> Unit, composer, 48, 48, 2044)

            // Markers close in the reverse order they were opened. The first endNode closes the
            // box and the second closes the row. Changing the count or the order here breaks the
            // group structure.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
