package com.garvoza.app.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

// Inkooporders, stored as one JSON file (newest first).
class PurchaseOrderRepository(context: Context) {

    private val file = File(context.filesDir, "orders.json")
    private val mutex = Mutex()
    private val _orders = MutableStateFlow(load())
    val orders: StateFlow<List<PurchaseOrder>> = _orders.asStateFlow()

    fun get(id: String): PurchaseOrder? = _orders.value.firstOrNull { it.id == id }

    suspend fun save(o: PurchaseOrder) = mutate { list ->
        val i = list.indexOfFirst { it.id == o.id }
        if (i >= 0) list[i] = o else list.add(0, o)
    }

    suspend fun delete(id: String) = mutate { it.removeAll { o -> o.id == id } }

    suspend fun update(id: String, transform: (PurchaseOrder) -> PurchaseOrder) = mutate { list ->
        val i = list.indexOfFirst { it.id == id }
        if (i >= 0) list[i] = transform(list[i])
    }

    private suspend fun mutate(block: (MutableList<PurchaseOrder>) -> Unit) = mutex.withLock {
        val list = _orders.value.toMutableList()
        block(list)
        _orders.value = list
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        val text = arr.toString()
        withContext(Dispatchers.IO) {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() }
        }
    }

    private fun load(): List<PurchaseOrder> = try {
        if (!file.exists()) emptyList() else {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(PurchaseOrder::fromJson) }
        }
    } catch (e: Exception) { emptyList() }
}
