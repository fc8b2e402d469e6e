/*
 * Tests InventoryRepository on the app's files directory. A second copy of the same card merges
 * into the first, with a cost weighted by quantity. A delete leaves a tombstone that a new
 * repository still reads. An unreadable sales file is set aside before the next write. A remote
 * row replaces the local one only when its updatedAt is later.
 */
package com.garvoza.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.card
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventoryRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * All items share one cardId, so addOrMerge sees them as the same card while id, quantity and
     * price vary.
     */
    private fun item(id: String, qty: Int, price: Double?) = card(quantity = qty, purchasePrice = price).copy(id = id, cardId = "tcgdex:np-8")

    @Test fun sameCardMergesWithWeightedCostAndDeleteLeavesTombstone() = runBlocking {
        val repo = InventoryRepository(app)
        repo.addOrMerge(item("a", 2, 1.0))
        val merged = repo.addOrMerge(item("b", 3, 2.0))
        // The merge keeps the first item's id.
        assertEquals("a", merged.id)
        assertEquals(5, merged.quantity)
        // Worked: (2 × 1.00 + 3 × 2.00) / 5 = 8 / 5 = 1.60.
        assertEquals(1.6, merged.purchasePrice!!, 1e-9)

        repo.delete("a")
        // The tombstone is read through a new repository, so it has to come from disk.
        assertEquals(listOf("a"), InventoryRepository(app).pendingDeletes("item"))
        repo.clearDeletes("item", listOf("a"))
        assertEquals(emptyList<String>(), repo.pendingDeletes("item"))
    }

    @Test fun anUnreadableSalesFileIsKeptBeforeTheNextSaleOverwritesIt() = runBlocking {
        val old = "[{\"id\":\"s1\",\"name\":\"Pikachu\"" // cut off mid-write
        File(app.filesDir, "sales.json").writeText(old)
        InventoryRepository(app).recordSale(item("a", 2, 1.0), 1, 5.0)
        // Recording a sale writes sales.json, and the unreadable old text must first be copied
        // unchanged to sales.broken.json.
        assertEquals(old, File(app.filesDir, "sales.broken.json").readText())
    }

    @Test fun remoteRowReplacesLocalOnlyWhenNewer() = runBlocking {
        val repo = InventoryRepository(app)
        repo.upsert(item("x", 1, 1.0).copy(photoPath = "/local.jpg"))
        val local = repo.get("x")!!
        // An equal updatedAt does not count as newer, so quantity stays 1.
        repo.applyRemote(listOf(item("x", 9, 1.0).copy(updatedAt = local.updatedAt) to false), emptyList())
        assertEquals(1, repo.get("x")!!.quantity)
        repo.applyRemote(listOf(item("x", 9, 1.0).copy(updatedAt = local.updatedAt + 1) to false), emptyList())
        assertEquals(9, repo.get("x")!!.quantity)
        // The remote row has no photoPath, yet the local path survives the replace.
        assertEquals("/local.jpg", repo.get("x")!!.photoPath)
        // The true half of the pair marks the remote row as deleted, and since it is newer the
        // item goes.
        repo.applyRemote(listOf(item("x", 0, null).copy(updatedAt = local.updatedAt + 2) to true), emptyList())
        assertNull(repo.get("x"))
    }
}
