package com.garvoza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.ItemOptions
import com.garvoza.app.data.Listing
import com.garvoza.app.net.CardmarketPage

/**
 * The nested types describe one card's preview and its priced result. As a data class, LiveResult
 * compares by its constructor fields only, so the computed getters never affect equality.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /** A live price snapshot for a card, built from its Cardmarket page and listings. */
    data class LiveResult(
        val page: CardmarketPage,
        val listings: List<Listing>,
        val graded: Boolean,
        val otherSlabs: List<Listing> = emptyList(),
        val estimate: Double? = null,
        val note: String? = null,
        val scope: String,
        val relaxed: Boolean = false,
        /** Condition/grade-adjusted value; preferred by [value] when set. */
        val conditionEstimate: Double? = null,
        val conditionNote: String? = null,
        /** Whether reverse-holo (not regular-holo) figures drive the trend
         * stats, the outlier reference and the value. */
        val reverseHolo: Boolean = false
    ) {
        /**
         * Null when there are no listings. Then outlier is false and value falls back to the
         * estimate and then the trend.
         */
        val lowest: Double? get() = listings.minOfOrNull { it.price }
        // Stats and outlier detection follow the reverse-holo choice.
        private val reference
            get() = if (reverseHolo) (page.reverseAvg30 ?: page.reverseTrend)
                    else (page.avg30 ?: page.trend)
        /**
         * Reads the page with the same reverseHolo flag as reference, so these stats and the
         * outlier check describe the same figures.
         */
        val trend get() = page.trendFor(reverseHolo)
        val avg30 get() = page.avg30For(reverseHolo)
        // For ungraded cards, the lowest listing is an outlier when it is
        // more than three times the 30-day reference.
        val outlier: Boolean get() =
            !graded && lowest != null && reference != null && lowest!! > 3 * reference!!
        // Best read of "what it's worth", in order of trust:
        //  1. the condition/grade-adjusted value,
        //  2. on an outlier, the reference,
        //  3. otherwise the lowest listed price,
        //  4. else the estimate, then the trend.
        val value: Double? get() = conditionEstimate
            ?: (if (outlier) reference else (lowest ?: estimate ?: trend))
        // Location of the cheapest listing. Null when there are no listings.
        val lowestLocation: String? get() = listings.minByOrNull { it.price }?.location
    }

    /**
     * The preview state: the card, its options, and the live price result
     * once it loads.
     */
    data class PreviewState(
        val candidate: CardCandidate,
        val options: ItemOptions,
        val photoPath: String?,
        val fromScan: Boolean,
        val cmUrl: String? = null,
        val verified: Boolean = false,
        val loading: Boolean = true,
        val status: String? = null,
        val result: LiveResult? = null,
        val error: String? = null
    )

    enum class StampFilter { EXCLUDE, ALL, ONLY }

}
