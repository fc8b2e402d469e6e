package com.garvoza.app.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

// Single source of truth for local inventory, stored as JSON files.
class InventoryRepository(private val context: Context) {

    private val file = File(context.filesDir, "inventory.json")
    private val mutex = Mutex()
    /**
     * Property initializers run top to bottom and load() reads file, so file must stay declared
     * above this line. The same applies to salesFile and tombFile below.
     */
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<InventoryItem>> = _items.asStateFlow()

    // Sales history (newest first). Each sale reduces the matching item's stock.
    private val salesFile = File(context.filesDir, "sales.json")
    private val _sales = MutableStateFlow(loadSales())
    val sales: StateFlow<List<Sale>> = _sales.asStateFlow()

    // Tombstones: ids eliminados localmente pendientes de borrar en la nube.
    // Persistidas para sobrevivir reinicios.
    private val tombFile = File(context.filesDir, "deleted.json")
    /**
     * A missing or unreadable tombstone file makes readText or parsing throw, which yields an
     * empty set.
     */
    private val tombstones: MutableSet<String> = runCatching {
        val arr = JSONArray(tombFile.readText())
        (0 until arr.length()).map { arr.getString(it) }.toMutableSet()
    }.getOrDefault(mutableSetOf())

    fun get(id: String): InventoryItem? = _items.value.firstOrNull { it.id == id }

    // Registra una venta y reduce stock. Recibe el item ANTES de decrementar
    // para guardar precio de compra y precio de venta de lista en la línea.
    suspend fun recordSale(item: InventoryItem, quantity: Int, price: Double, listPrice: Double? = null): Sale {
        val sale = Sale(
            itemId = item.id, name = item.name, codeLabel = item.codeLabel,
            quantity = quantity, price = price, labelCode = item.labelCode,
            purchasePrice = item.purchasePrice, listPrice = listPrice,
        )
        mutate { list ->
            val i = list.indexOfFirst { it.id == item.id }
            // Stock is clamped at zero. If the item is no longer in the list, the sale is still
            // recorded.
            if (i >= 0) list[i] = list[i].copy(quantity = (list[i].quantity - quantity).coerceAtLeast(0))
        }
        mutateSales { it.add(0, sale) }
        return sale
    }

    // Delete a sale from history (leaves a tombstone for sync).
    suspend fun deleteSale(id: String) = mutateSales { it.removeAll { s -> s.id == id } }

    // Undo a sale: restore the unit(s) to stock and delete the sale entry.
    suspend fun undoSale(sale: Sale) {
        mutate { list ->
            val i = list.indexOfFirst { it.id == sale.itemId }
            // If the item is no longer in the list, only the sale entry is removed.
            if (i >= 0) list[i] = list[i].copy(quantity = list[i].quantity + sale.quantity)
        }
        deleteSale(sale.id)
    }

    private suspend fun saveTombstones() = writeJson(tombFile, JSONArray(tombstones.toList()).toString())

    // Tombstones con prefijo del tipo ("item:"/"sale:" + id); devuelve los ids
    // pendientes del tipo pedido.
    fun pendingDeletes(kind: String): List<String> = synchronized(tombstones) {
        tombstones.filter { it.startsWith("$kind:") }.map { it.substringAfter(':') }
    }

    // Quita los tombstones del tipo dado para los ids indicados.
    suspend fun clearDeletes(kind: String, ids: Collection<String>) = mutex.withLock {
        synchronized(tombstones) { ids.forEach { tombstones.remove("$kind:$it") } }
        saveTombstones()
    }

    // Vacía el inventario, las ventas locales y sus tombstones.
    suspend fun clearLocal() = mutex.withLock {
        synchronized(tombstones) { tombstones.clear() }
        saveTombstones()
        _items.value = emptyList(); save(emptyList())
        _sales.value = emptyList()
        writeJson(salesFile, "[]")
    }

    private suspend fun mutateSales(block: (MutableList<Sale>) -> Unit) = mutex.withLock {
        val old = _sales.value
        val list = old.toMutableList()
        block(list)
        val now = System.currentTimeMillis()
        val oldById = old.associateBy { it.id }
        val stamped = list.map { s ->
            val prev = oldById[s.id]
            // Only new or changed sales get the new timestamp. Sales missing after the block
            // become "sale:" tombstones.
            if (prev == null || prev.copy(updatedAt = 0L) != s.copy(updatedAt = 0L)) s.copy(updatedAt = now) else s
        }
        val removed = oldById.keys - stamped.map { it.id }.toSet()
        if (removed.isNotEmpty()) {
            synchronized(tombstones) { removed.forEach { tombstones.add("sale:$it") } }
            saveTombstones()
        }
        _sales.value = stamped
        val arr = JSONArray(); stamped.forEach { arr.put(it.toJson()) }
        writeJson(salesFile, arr.toString())
    }

    // Last-write-wins merge of remote rows (from pull). remote items: (item, isDeleted);
    // remote sales: (sale, isDeleted). Local entries are replaced only when the echoed
    // record is newer; an existing item keeps its local photo path, a new one gets none.
    suspend fun applyRemote(remoteItems: List<Pair<InventoryItem, Boolean>>, remoteSales: List<Pair<Sale, Boolean>>) = mutex.withLock {
        // This writes lists directly instead of going through mutate. Merged rows therefore keep
        // the remote updatedAt, and remote deletions add no tombstones.
        if (remoteItems.isNotEmpty()) {
            val list = _items.value.toMutableList()
            var changed = false
            for ((ri, del) in remoteItems) {
                val idx = list.indexOfFirst { it.id == ri.id }
                val local = list.getOrNull(idx)
                // Strictly newer wins, so on equal timestamps the local row stays. A remote
                // deletion of an id not held locally changes nothing.
                if (local == null || local.updatedAt < ri.updatedAt) {
                    if (del) { if (idx >= 0) { list.removeAt(idx); changed = true } }
                    else if (idx >= 0) { list[idx] = ri.copy(photoPath = local?.photoPath); changed = true }
                    else { list.add(0, ri.copy(photoPath = null)); changed = true }
                }
            }
            if (changed) { _items.value = list; save(list) }
        }
        if (remoteSales.isNotEmpty()) {
            val list = _sales.value.toMutableList()
            var changed = false
            for ((rs, del) in remoteSales) {
                val idx = list.indexOfFirst { it.id == rs.id }
                val local = list.getOrNull(idx)
                if (local == null || local.updatedAt < rs.updatedAt) {
                    if (del) { if (idx >= 0) { list.removeAt(idx); changed = true } }
                    else if (idx >= 0) { list[idx] = rs; changed = true }
                    else { list.add(rs); changed = true }
                }
            }
            if (changed) {
                // Remote sales not held locally are appended, so re-sorting by time restores
                // newest first.
                if (list.size > 1) list.sortByDescending { it.at }
                _sales.value = list
                val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
                writeJson(salesFile, arr.toString())
            }
        }
    }

    private fun loadSales(): List<Sale> = try {
        if (!salesFile.exists()) emptyList() else {
            val arr = JSONArray(salesFile.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Sale::fromJson) }
        }
    } catch (e: Exception) {
        // Keep a copy of the unreadable file, as load() does, before the next write replaces it.
        runCatching { salesFile.copyTo(File(salesFile.parentFile, "sales.broken.json"), overwrite = true) }
        emptyList()
    }

    // Atomic persist: write a temp file then atomically swap over `file` so a
    // kill/crash mid-write can't truncate the only copy and wipe the inventory.
    private suspend fun writeJson(target: File, text: String) = withContext(Dispatchers.IO) {
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(text)
        // If the rename fails, the target is written directly and the temp file removed.
        if (!tmp.renameTo(target)) { target.writeText(text); tmp.delete() }
    }

    suspend fun upsert(item: InventoryItem) = mutate { list ->
        val i = list.indexOfFirst { it.id == item.id }
        // New items go to the front of the list.
        if (i >= 0) list[i] = item else list.add(0, item)
    }

    // Bulk-edit the given items.
    suspend fun update(ids: Set<String>, transform: (InventoryItem) -> InventoryItem) = mutate { list ->
        for (i in 0 until list.size) if (list[i].id in ids) list[i] = transform(list[i])
    }

    // Suma un escaneo a la línea que ya describe la MISMA carta en vez de crear
    // una fila nueva por cada escaneo. Si no existe, se crea la línea con esa
    // cantidad inicial.
    suspend fun addOrMerge(item: InventoryItem): InventoryItem {
        var result: InventoryItem = item
        mutate { list ->
            val i = list.indexOfFirst { it.sameStockAs(item) }
            if (i >= 0) {
                val ex = list[i]
                // Coste unitario ponderado si se conocen ambos; si no, el que
                // se conozca.
                val newCost = if (ex.purchasePrice != null && item.purchasePrice != null &&
                    ex.quantity + item.quantity > 0) {
                    // Negative existing stock counts as 0 when weighting. For example, 2 units at
                    // 1.00 plus 3 units at 2.00 gives 8.00 / 5 = 1.60, rounded to cents. n is at
                    // least ex.quantity + item.quantity, so it is never zero here.
                    val total = ex.purchasePrice * ex.quantity.coerceAtLeast(0) +
                        item.purchasePrice * item.quantity
                    val n = ex.quantity.coerceAtLeast(0) + item.quantity
                    Math.round(total / n * 100) / 100.0
                } else ex.purchasePrice ?: item.purchasePrice
                result = ex.withQuantity(ex.quantity + item.quantity).copy(
                    photoPath = item.photoPath ?: ex.photoPath,
                    cardmarketUrl = ex.cardmarketUrl ?: item.cardmarketUrl,
                    purchasePrice = newCost,
                    askingPrice = item.askingPrice ?: ex.askingPrice,
                    labelCode = item.labelCode.ifBlank { ex.labelCode },
                )
                list[i] = result
            } else list.add(0, item)
        }
        return result
    }

    suspend fun delete(id: String) = mutate { it.removeAll { e -> e.id == id } }

    // Mutations bump updatedAt when content changes (last-write-wins for sync),
    // and record removed ids as tombstones so sync can delete them remotely.
    private suspend fun mutate(block: (MutableList<InventoryItem>) -> Unit) = mutex.withLock {
        val old = _items.value
        val list = old.toMutableList()
        block(list)
        val now = System.currentTimeMillis()
        val oldById = old.associateBy { it.id }
        val stamped = list.map { it ->
            val prev = oldById[it.id]
            if (prev == null || prev.copy(updatedAt = 0L) != it.copy(updatedAt = 0L)) it.copy(updatedAt = now) else it
        }
        // Any id present before the block but gone after becomes an "item:" tombstone, which is
        // saved before the new state is published.
        val removed = oldById.keys - stamped.map { it.id }.toSet()
        if (removed.isNotEmpty()) {
            synchronized(tombstones) { removed.forEach { tombstones.add("item:$it") } }
            saveTombstones()
        }
        _items.value = stamped
        save(stamped)
    }

    private fun load(): List<InventoryItem> = try {
        if (!file.exists()) emptyList() else {
            // Entries that are not JSON objects are skipped by mapNotNull.
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(InventoryItem::fromJson) }
        }
    } catch (e: Exception) {
        // Keep a copy of the corrupt file for diagnosis before starting empty.
        runCatching { file.copyTo(File(file.parentFile, "inventory.broken.json"), overwrite = true) }
        emptyList()
    }

    private suspend fun save(list: List<InventoryItem>) {
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        writeJson(file, arr.toString())
    }
}
