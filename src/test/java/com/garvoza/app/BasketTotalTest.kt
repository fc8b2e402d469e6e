package com.garvoza.app

import com.garvoza.app.data.distributeTotal
import org.junit.Assert.assertEquals
import org.junit.Test

class BasketTotalTest {
    @Test fun agreedTotalIsSpreadByValueAndLeftoverCentsGoToASingleUnitLine() {
        val units = distributeTotal(listOf(3.0 to 2, 4.0 to 1), 9.0)
        // weights 6:4 → 5.40 over 2 units = 2.70 each, 3.60 for the single
        assertEquals(listOf(2.70, 3.60), units)
        val odd = distributeTotal(listOf(1.0 to 3, 1.0 to 1), 10.0)
        assertEquals(10.0, odd[0] * 3 + odd[1], 1e-9)
    }

    @Test fun zeroPricesSplitByQuantity() {
        assertEquals(listOf(1.0, 1.0), distributeTotal(listOf(0.0 to 2, 0.0 to 1), 3.0))
    }
}
