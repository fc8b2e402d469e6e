/*
 * Checks PurchaseOrderRepository through a fresh instance each time. An order saved and then
 * changed through update reads back with its card count, value, bought total and offer. After a
 * delete, a new repository holds no orders.
 */
package com.garvoza.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseOrderRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * value is a card's worth per copy; own, when given, is a price paid per copy instead of the
     * order's percentage.
     */
    private fun line(value: Double, qty: Int, own: Double? = null) = PurchaseLine(
        cardId = null, name = "Pikachu", setName = "Base", setCode = "BS", number = "58",
        imageUrl = null, photoPath = null, cardmarketUrl = null, cardmarketRedirectUrl = null,
        idProduct = null, condition = "NM", language = "English", quantity = qty,
        ownPrice = own, value = value,
    )

    @Test fun ordersSurviveANewRepository() = runBlocking {
        val repo = PurchaseOrderRepository(app)
        val order = PurchaseOrder(name = "Beurs", percent = 50.0)
        repo.save(order)
        // update hands the stored order to the transform, so the lines are set by copying after
        // the save.
        repo.update(order.id) { it.copy(lines = listOf(line(4.0, 2), line(10.0, 1, own = 3.0))) }

        val reloaded = PurchaseOrderRepository(app).get(order.id)!!
        // The card count sums quantities: 2 + 1 = 3.
        assertEquals(3, reloaded.cards)
        // Worked: 2 × 4.00 + 1 × 10.00 = 18.00.
        assertEquals(18.0, reloaded.totalValue, 1e-9)
        // 2 × 50 % of 4.00 plus the own price 3.00; the offer is 50 % of the whole value
        assertEquals(7.0, reloaded.totalBought, 1e-9)
        // Worked: 50 % of 18.00 = 9.00.
        assertEquals(9.0, reloaded.offer, 1e-9)

        repo.delete(order.id)
        assertTrue(PurchaseOrderRepository(app).orders.value.isEmpty())
    }
}
