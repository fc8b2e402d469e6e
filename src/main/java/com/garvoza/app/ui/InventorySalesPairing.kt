/*
 * Bundles inventory and sales into one Pair, inventory first.
 */
package com.garvoza.app.ui

import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.Sale

fun inventorySalesPairing(inventory: List<InventoryItem>, sales: List<Sale>) =
    inventory to sales
