/*
 * Shows the full-screen preview for one identified card: a top bar, a scrolling body with the card
 * header, price, eBay and grading sections, and a footer pinned at the bottom. The caller builds
 * this class and passes in MutableState and snapshot list holders that the footer composables edit
 * directly, so their changes reach the caller without callbacks. invoke() only lays these pieces
 * out. The footer adds to the open active order or to stock, chosen from the orders flow and the
 * toStock flag.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.ItemOptions

/**
 * Each MutableState and SnapshotStateList is handed on unchanged, so child edits land in the
 * caller's state. qtyInt is a plain Int, so it holds whatever value the caller computed when it
 * built this object.
 */
internal class PreviewDialogCardContent(
    private val model: AppViewModel,
    private val state: AppViewModel.PreviewState,
    private val candidate: CardCandidate,
    private val options: ItemOptions,
    private val result: AppViewModel.LiveResult?,
    private val suggested: Double?,
    private val grade: MutableState<String>,
    private val toStock: MutableState<Boolean>,
    private val quantity: MutableState<String>,
    private val purchase: MutableState<String>,
    private val asking: MutableState<String>,
    private val askingTouched: MutableState<Boolean>,
    private val qtyInt: Int,
    private val perCopy: MutableState<Boolean>,
    private val copyPurchase: SnapshotStateList<String>,
    private val copyAsking: SnapshotStateList<String>,
    private val labelCode: MutableState<String>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // imePadding lifts the whole column above the soft keyboard, so the footer's price fields
        // stay visible while typing.
        Column(modifier = Modifier.fillMaxSize().imePadding(), verticalArrangement = Arrangement.Top) {
            // Close only ends the preview. Scan another also clears the scan screen for the next card
            // and is disabled while the prices are loading.
            TopAppBar(
                title = { Text("Scan preview") },
                navigationIcon = {
                    IconButton(onClick = { model.finishPreview() }) {
                        Icon(Icons.Filled.Close, contentDescription = "Close")
                    }
                },
                actions = {
                    TextButton(onClick = {
                        model.reJudgePreview()
                    }) { Text("Re-judge") }
                    IconButton(
                        onClick = {
                            model.finishPreview(); model.resetScan()
                        },
                        enabled = !state.loading,
                    ) { Icon(Icons.Filled.QrCodeScanner, contentDescription = "Scan another") }
                },
            )
            // weight(1f) gives this scrolling body all the height left after the top bar and
            // footer, so the footer stays fixed at the bottom instead of scrolling away.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The image falls back from the large image to the small one, then to the live
                    // result page's image. It is null only when all three are missing.
                    CardImage(
                        imageUrl = candidate.imageLarge ?: candidate.imageSmall ?: result?.page?.imageUrl,
                        width = 110.dp,
                        imageSmallUrl = candidate.imageSmall,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(candidate.name, style = MaterialTheme.typography.titleLarge)
                        Text(candidate.setName, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Pill(candidate.codeLabel)
                        // Rarity is optional, and the line is left out entirely rather than shown
                        // blank.
                        if (candidate.rarity != null) {
                            Text(candidate.rarity, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                SectionCard {
                    PreviewSectionContent(state, options, result, candidate, model, suggested)
                }

                // The grading fields and language come from the item options rather than from the
                // candidate, so changing them in the options changes what this section receives on
                // the next recomposition.
                EbaySection(
                    model,
                    "pv:" + candidate.id,
                    candidate.name,
                    candidate.number,
                    candidate.setName,
                    options.graded,
                    options.grader,
                    options.grade,
                    options.firstEdition,
                    language = options.language,
                    setCode = candidate.setCode
                )

                SectionCard {
                    // A new CardPreviewSectionContent is built on each recomposition. It holds no
                    // state of its own beyond grade, which is shared with the caller.
                    with(CardPreviewSectionContent(options, model, grade)) { Content() }
                }
            }

            // The active order, if it is still open
            val ords by model.orders.collectAsState()
            // If no order has the active id, or that order is done, this is null and the stock
            // footer is used.
            val order = ords.firstOrNull { it.id == model.activeOrderId && !it.done }
            // For example, with an open order and toStock false, the order footer shows.
            // OrderPreviewContent receives toStock, and once it becomes true the stock footer
            // shows even though the order is still open.
            if (order != null && !toStock.value) {
                Surface(tonalElevation = 3.dp) {
                    OrderPreviewContent(
                        result, candidate, order, state, model,
                        quantity, purchase, asking, toStock, askingTouched
                    )
                }
            } else {
                Surface(tonalElevation = 3.dp) {
                    // Only this footer receives the label code and the per-copy price lists. The
                    // order footer takes single purchase and asking values.
                    CardPreviewContent(model, qtyInt, purchase, asking, quantity, labelCode, perCopy, copyPurchase, copyAsking, askingTouched)
                }
            }
        }
    }
}
