package com.garvoza.app.ui

import com.garvoza.app.data.ItemOptions

/** Haalt live prijzen op voor de gegeven URL met de opties van het item. */
internal class LivePriceReader(
    private val model: AppViewModel,
    private val options: ItemOptions
) {
    /**
     * The URL goes first, then the item options in the order livePrices takes them.
     */
    suspend operator fun invoke(url: String) = model.livePrices(
        url, options.graded, options.grader, options.grade,
        options.condition, options.language, options.firstEdition, options.reverseHolo
    )

}
