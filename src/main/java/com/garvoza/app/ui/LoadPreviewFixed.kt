package com.garvoza.app.ui

import com.garvoza.app.data.ItemOptions

/** Haalt live prijzen op voor de gegeven id met de opties van het item. */
internal class LoadPreviewFixed(
    private val model: AppViewModel,
    private val options: ItemOptions
) {
    /**
     * The id goes first, then the item options in the order livePrices takes them.
     */
    suspend operator fun invoke(it: String) = model.livePrices(
        it, options.graded, options.grader, options.grade,
        options.condition, options.language, options.firstEdition, options.reverseHolo
    )

}
