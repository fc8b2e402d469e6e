/*
 * Runs the daily price check for stocked cards and turns price changes into a single notification.
 * WorkManager calls doWork. It loads the settings, collects the product ids of cards in stock,
 * fetches guide prices for those ids and overlays them on copies of the items. It then hands the
 * copies to notifyNew. notifyNew compares the current alerts with the set of alert keys saved in
 * shared preferences, so only alerts that were not there on the last run are shown. The check runs
 * only after schedule has been called with enabled set to true.
 */
package com.garvoza.app.util

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.PriceAlert
import com.garvoza.app.data.SettingsStore
import com.garvoza.app.net.PriceGuide
import java.util.concurrent.TimeUnit

/**
 * Daily background check: refreshes the price guide for every stocked card
 * and posts one grouped notification listing the cards whose market price rose
 * above your sell price or dropped under what you paid.
 *
 * Scheduling follows the user's setting via [schedule]; the worker is also a
 * no‑op when alerts are disabled in the settings.
 */
class PriceAlertWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Returns success when alerts are off or nothing can be priced, so WorkManager does not retry.
     * Only a failed guide fetch asks for a retry.
     */
    override suspend fun doWork(): Result {
        val settings = SettingsStore(applicationContext).load()
        if (!settings.priceAlerts) return Result.success()

        // Works on a snapshot of the repository's current items. Cards with zero quantity are
        // dropped here.
        val items = InventoryRepository(applicationContext).items.value
            .filter { it.quantity > 0 }
        // Items without an idProduct are left out of the fetch but still passed on unpriced.
        val ids = items.mapNotNull { it.idProduct }.toSet()
        if (ids.isEmpty()) return Result.success()

        // Any exception from the fetch ends doWork right here, because the return inside getOrElse
        // leaves doWork itself.
        val guide = runCatching { PriceGuide.fetch(ids) }
            .getOrElse { return Result.retry() }

        // An item whose id has no entry in guide.prices is kept unchanged. The copies are used
        // only for this run's alerts.
        val priced = items.map { item ->
            val guidePrice = item.idProduct?.let { guide.prices[it] } ?: return@map item
            item.copy(
                guideLow = guidePrice.low,
                guideTrend = guidePrice.trend,
                guideAvg30 = guidePrice.avg30,
                guideDate = guide.createdAt,
            )
        }

        notifyNew(
            applicationContext, priced,
            settings.markupPercent, settings.priceAlertPercent,
        )
        return Result.success()
    }

    companion object {
        private const val WORK = "price-alerts"

        /** Registers the daily check honouring [enabled]; safe to call again. */
        fun schedule(context: Context, enabled: Boolean) {
            val manager = WorkManager.getInstance(context)
            // Turning alerts off cancels the unique work instead of leaving it queued.
            if (!enabled) {
                manager.cancelUniqueWork(WORK)
                return
            }
            val request = PeriodicWorkRequestBuilder<PriceAlertWorker>(24, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build(),
                )
                .build()
            // KEEP leaves an already queued request in place, so calling this again does not
            // restart the 24‑hour period.
            manager.enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }

        fun notifyNew(
            context: Context,
            items: List<InventoryItem>,
            markupPercent: Double,
            risePercent: Double,
        ) {
            // Pairs each item with its alert and drops items for which priceAlert returns null.
            val current = items.mapNotNull { item ->
                item.priceAlert(markupPercent, risePercent)?.let { item to it }
            }
            // Each key is built from the item id and the alert type, for example "42:ABOVE_SELL".
            val currentKeys = current.map { (item, alert) -> "${item.id}:${alert.type}" }.toSet()

            // Only newly‑triggered alerts push a notification, so a card that
            // stays in alert doesn't re‑alert on every daily run.
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val previous = prefs.getStringSet(KEY_ALERTED, emptySet()).orEmpty()
            // The new set replaces the old one. A card that leaves alert and later returns to it
            // will therefore notify again.
            prefs.edit().putStringSet(KEY_ALERTED, currentKeys).apply()

            // For example, if previous holds {"42:ABOVE_SELL"} and the current keys are
            // {"42:ABOVE_SELL", "7:BELOW_PURCHASE"}, only card 7 is fresh.
            val fresh = current.filter { (item, alert) -> "${item.id}:${alert.type}" !in previous }
            if (fresh.isEmpty()) return

            val up = fresh.filter { it.second.type == PriceAlert.Type.ABOVE_SELL }
            val down = fresh.filter { it.second.type == PriceAlert.Type.BELOW_PURCHASE }
            val parts = listOfNotNull(
                up.takeIf { it.isNotEmpty() }?.let {
                    if (it.size == 1) "1 kaart is meer waard dan je prijs"
                    else "${it.size} kaarten zijn meer waard dan je prijs"
                },
                down.takeIf { it.isNotEmpty() }?.let { "${it.size} onder inkoop" },
            )
            // With 2 cards up and 1 down, the title reads "2 kaarten zijn meer waard dan je prijs
            // · 1 onder inkoop".
            val title = parts.joinToString(" · ")
            // At most four detail lines are shown. With 6 fresh alerts, the body gets 4 lines
            // followed by "en nog 2…".
            val lines = fresh.take(4).map { (item, alert) ->
                when (alert.type) {
                    PriceAlert.Type.ABOVE_SELL ->
                        "${item.name}: nu ${euro(alert.value)}, jouw prijs ${euro(alert.sellPrice)}"
                    PriceAlert.Type.BELOW_PURCHASE ->
                        "${item.name}: nu ${euro(alert.value)}, inkoop ${euro(alert.purchasePrice)}"
                }
            } + listOfNotNull(
                (fresh.size - 4).takeIf { it > 0 }?.let { "en nog $it…" },
            )

            Notifications.show(
                context = context,
                notificationId = 1002,
                channelId = "reprice",
                channelName = "Herprijzen",
                title = title,
                body = lines.joinToString("\n"),
                tag = "reprice",
            )
        }

        private const val PREFS = "price-alerts"
        private const val KEY_ALERTED = "alerted"
    }
}
