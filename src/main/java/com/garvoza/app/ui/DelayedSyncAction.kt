/*
 * Waits four seconds, then runs a quiet sync.
 */
package com.garvoza.app.ui

import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.Sale
import kotlinx.coroutines.delay

suspend fun AppViewModel.delayedSyncAction(pair: Pair<List<InventoryItem>, List<Sale>>) {
    delay(4000)
    syncNow(quiet = true)
}
