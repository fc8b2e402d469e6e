package com.garvoza.app.ui

import com.garvoza.app.data.CardCandidate

/** What a [PickerRequest]'s selected card is used for. */
sealed class PickerTarget {
    data class ForItem(val itemId: String) : PickerTarget()
    /**
     * A data object has one instance, so it carries no per-request data.
     */
    data object ForPreview : PickerTarget()
    data class ForPriceCheck(val candidate: CardCandidate) : PickerTarget()
}
