package com.garvoza.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garvoza.app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private lateinit var app: Application

    @Before fun setUp() {
        app = ApplicationProvider.getApplicationContext()
    }

    @Test fun basketCapsAtStockAndSkipsSoldOutCards() {
        val vm = AppViewModel(app)
        val item = vm.stock(card(quantity = 2))
        vm.addToBasket(item.id, 5)
        assertEquals(2, vm.basket.single().quantity)
        val soldOut = vm.stock(card(name = "Raichu", quantity = 0))
        vm.addToBasket(soldOut.id)
        assertEquals(1, vm.basket.size)
    }

    @Test fun saveRefusesTheSearchOnlyConditionAndDeleteRemoves() {
        val vm = AppViewModel(app)
        vm.saveItem(card().copy(condition = "ALL"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.items.value.isEmpty())
        val item = vm.stock(card())
        vm.deleteItem(item.id)
        waitFor { vm.items.value.none { it.id == item.id } }
        assertNull(vm.item(item.id))
    }
}
