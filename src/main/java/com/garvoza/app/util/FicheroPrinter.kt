/*
 * Drives a Bluetooth LE label printer over GATT: connect reuses a saved address or scans for a
 * matching name, negotiates the MTU and finds the write and notify characteristics of the printer
 * service. printLabels then checks status, sets density and streams each raster as a 0x1D 0x76
 * image command, split into chunkSize-byte writes and followed by 0x1D 0x0C and a long wait for a
 * reply. Each GATT callback completes a CompletableDeferred that a suspend function awaits with a
 * timeout, and notifications reach send through an unbounded channel. connect must succeed before
 * printing, because write needs gatt and writeChar, which close clears again. The companion turns
 * a bitmap into 12-byte rows by turning it a quarter turn.
 */
package com.garvoza.app.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

/**
 * Praat via Bluetooth LE rechtstreeks met Fichero-etiketprinters.
 * Protocol: rastertekeningen 0x1D 0x76 met rijen van 12 bytes = 96 pixels
 * breed (de breedte van de printkop), daarna de opdracht om het label door
 * te voeren. De lengte van het raster wordt per label meegegeven.
 */
class FicheroPrinter(private val context: Context) {

    /**
     * Carries a message meant for the user; thrown by connect, scan, write, checkStatus and
     * printLabels.
     */
    class PrinterException(message: String) : Exception(message)

    /**
     * Null on a device without Bluetooth; connect checks this before anything else.
     */
    private val adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Set by connect and cleared by close; write throws while either is null.
     */
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Bytes per GATT write; 20 matches the default 23-byte MTU minus the 3-byte ATT header, and
     * connect raises it after the MTU exchange.
     */
    private var chunkSize = 20
    /**
     * Unlimited capacity, so trySend from the Bluetooth callback never fails or blocks; send
     * empties it before waiting for a reply.
     */
    private val notifications = Channel<ByteArray>(Channel.UNLIMITED)

    // Elke gebeurtenis wordt uitgevoerd in de callback; onderstaande zijn de antwoorden.
    private var connected = CompletableDeferred<Boolean>()
    /**
     * connect replaces these before each attempt, so a late callback from an earlier connection
     * cannot satisfy a new await; completing an already completed deferred has no effect.
     */
    private var servicesReady = CompletableDeferred<Boolean>()
    private var mtuReady = CompletableDeferred<Int>()
    private var descriptorWritten = CompletableDeferred<Boolean>()
    /**
     * Volatile because write replaces it in the coroutine while the callbacks read it on the
     * Bluetooth thread; null before the first write.
     */
    @Volatile
    private var writeDone: CompletableDeferred<Boolean>? = null

    /**
     * The callbacks only complete deferreds or queue notification bytes; all waiting happens in
     * the suspend functions.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // A CONNECTED state with an error status matches neither branch and leaves connected
            // pending until connect's timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
                connected.complete(true)
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect fails pending waits at once instead of letting them run into their
                // timeouts.
                connected.complete(false)
                servicesReady.complete(false)
                writeDone?.complete(false)
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            servicesReady.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // On failure this reports 23, the default ATT MTU, which gives chunkSize 20.
            mtuReady.complete(if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            descriptorWritten.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Completes the deferred of the most recent write call, if any.
            writeDone?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
        @Deprecated("Oudere Android-versies")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Used before API 33; queues a copy so the channel holds its own array.
            c.value?.let { notifications.trySend(it.copyOf()) }
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            notifications.trySend(value.copyOf())
        }
    }

    /** Verbindt met de printer — met een geldig opgeslagen adres gaat verbinden direct;
     *  zonder adres, of als dat verbinden mislukt, wordt eerst gezocht.
     *  Geeft het adres van de printer terug. */
    @SuppressLint("MissingPermission")
    suspend fun connect(knownAddress: String?, log: (String) -> Unit): String {
        if (adapter == null || !adapter.isEnabled)
            throw PrinterException("Zet Bluetooth aan en probeer het opnieuw.")
        val device = (if (knownAddress != null && BluetoothAdapter.checkBluetoothAddress(knownAddress))
            adapter.getRemoteDevice(knownAddress) else null)
            ?: scan(log)
            ?: throw PrinterException("Geen Fichero-printer gevonden. Staat hij aan en dichtbij?")
        log("Verbinden met ${device.name ?: device.address}…")
        connected = CompletableDeferred()
        servicesReady = CompletableDeferred()
        mtuReady = CompletableDeferred()
        descriptorWritten = CompletableDeferred()
        val g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        gatt = g
        // != true covers both a timeout (null) and a disconnect (false).
        if (withTimeoutOrNull(12_000) { connected.await() } != true) {
            close()
            // Met een opgeslagen adres: een keer opnieuw zoeken.
            if (knownAddress != null) return connect(null, log)
            throw PrinterException("Verbinden met de printer lukte niet.")
        }
        // The printer may grant less than 247: 185 gives chunkSize 182, 247 gives 244 capped to
        // 200, and no answer within 4 s gives 23 and so 20.
        g.requestMtu(247)
        val mtu = withTimeoutOrNull(4_000) { mtuReady.await() } ?: 23
        chunkSize = (mtu - 3).coerceIn(20, 200)

        // Discovery starts only after the MTU wait, so the two GATT operations do not overlap.
        g.discoverServices()
        if (withTimeoutOrNull(8_000) { servicesReady.await() } != true)
            throw PrinterException("Printer gaf zijn diensten niet door.")
        val svc = g.getService(SERVICE)
            ?: throw PrinterException("Dit lijkt geen Fichero-printer (dienst 18f0 ontbreekt).")
        writeChar = svc.getCharacteristic(WRITE)
            ?: throw PrinterException("Schrijfkanaal van de printer ontbreekt.")
        val notify = svc.getCharacteristic(NOTIFY)
            ?: throw PrinterException("Meldkanaal van de printer ontbreekt.")
        // This enables delivery on the phone side only; the CCCD write below asks the printer to
        // send notifications.
        g.setCharacteristicNotification(notify, true)
        val d = notify.getDescriptor(CCCD)
        if (d != null) {
            // From API 33 the value is passed to writeDescriptor; earlier versions set it on the
            // descriptor first.
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(d)
            }
            // The result is ignored: a failed descriptor write does not stop the connection, but
            // send(wait = true) may then get no reply.
            withTimeoutOrNull(3_000) { descriptorWritten.await() }
        }
        AppLog.info("Fichero verbonden, mtu $mtu")
        // Returned so the caller can store it and connect directly next time.
        return device.address
    }

    @SuppressLint("MissingPermission")
    private suspend fun scan(log: (String) -> Unit): BluetoothDevice? {
        // Without a scanner this returns null, and connect then reports that no printer was found.
        val scanner = adapter?.bluetoothLeScanner ?: return null
        // Vóór Android 12 telt Bluetooth-scannen mee als locatie: staat die uit,
        // loopt het scannen stil af. Zeg het netjes, zodat de gebruiker weet waar dat ligt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            if (!androidx.core.location.LocationManagerCompat.isLocationEnabled(lm))
                throw PrinterException("Zet Locatie aan in de instellingen van je telefoon; Android heeft dat nodig om Bluetooth-printers te vinden.")
        }
        log("Printer zoeken…")
        val found = CompletableDeferred<BluetoothDevice>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Advertisements without a name in the device or the scan record are skipped.
                val name = result.device.name ?: result.scanRecord?.deviceName ?: return
                // The first case-insensitive prefix match completes found; later matches are
                // ignored.
                if (NAME_PREFIXES.any { name.startsWith(it, ignoreCase = true) })
                    found.complete(result.device)
            }
        }
        // With no filters every advertisement reaches the callback, which does the filtering.
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
        // Returns null after 10 s; finally stops the scan on success, timeout or cancellation, and
        // runCatching keeps a failing stopScan from hiding the result.
        try { return withTimeoutOrNull(10_000) { found.await() } }
        finally { runCatching { scanner.stopScan(cb) } }
    }

    @SuppressLint("MissingPermission")
    private suspend fun write(data: ByteArray) {
        val g = gatt ?: throw PrinterException("Niet verbonden.")
        val c = writeChar ?: throw PrinterException("Niet verbonden.")
        // Up to three attempts with pauses of 50, 100 and 150 ms; an attempt counts only if the
        // write was accepted and onCharacteristicWrite reported GATT_SUCCESS within 2 s.
        repeat(3) { attempt ->
            val done = CompletableDeferred<Boolean>()
            // Set before the write starts, so a fast callback already finds this deferred.
            writeDone = done
            // From API 33 the call returns a status code; older versions return a boolean.
            val sent = if (Build.VERSION.SDK_INT >= 33)
                g.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
                    BluetoothStatusCodes.SUCCESS
            else {
                @Suppress("DEPRECATION") run {
                    c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    c.value = data
                    g.writeCharacteristic(c)
                }
            }
            if (sent && withTimeoutOrNull(2_000) { done.await() } == true) return
            kotlinx.coroutines.delay(50L * (attempt + 1))
        }
        throw PrinterException("Versturen naar de printer mislukt.")
    }

    /** Verstuurt een opdracht; met [wait] wordt op het antwoord van de printer gewacht. */
    private suspend fun send(cmd: ByteArray, wait: Boolean = false, timeoutMs: Long = 2_000): ByteArray? {
        // Empties leftover notifications so the reply read below belongs to this command;
        // tryReceive removes one item per loop.
        if (wait) while (notifications.tryReceive().isSuccess) {}
        write(cmd)
        if (!wait) return null
        // A timeout gives null rather than an error.
        val first = withTimeoutOrNull(timeoutMs) { notifications.receive() } ?: return null
        // Er kunnen meer meldingen achteraan komen — even nalopen.
        kotlinx.coroutines.delay(50)
        var out = first
        // Appends every queued notification, e.g. [0x01] and [0x02, 0x03] give [0x01, 0x02, 0x03].
        while (true) out += notifications.tryReceive().getOrNull() ?: break
        return out
    }

    /**
     * Values above 0x7F wrap to negative bytes, e.g. 0xFF becomes -1.
     */
    private fun bytes(vararg b: Int): ByteArray = ByteArray(b.size) { b[it].toByte() }

    /** Leest de printerstatus en weigert te printen als er iets mis is
     *  (klep open, geen labels, oververhit). */
    suspend fun checkStatus() {
        // No reply returns without error, so printing goes on with the status unknown.
        val resp = send(bytes(0x10, 0xFF, 0x40), wait = true) ?: return
        // Only the last byte counts, read as unsigned; checks run in order, so 0x06 reports the
        // open lid.
        val s = resp.lastOrNull()?.toInt()?.and(0xFF) ?: return
        if (s and 0x02 != 0) throw PrinterException("De klep van de printer staat open.")
        if (s and 0x04 != 0) throw PrinterException("Er zitten geen labels in de printer.")
        if (s and 0x50 != 0) throw PrinterException("De printer is te warm. Wacht even.")
    }

    /**
     * Print de labels in één verbinding. Elke rastercode moet [PRINTHEAD_PX]
     * breed zijn en op de daarbij horende hoogte.
     */
    suspend fun printLabels(rasters: List<Pair<ByteArray, Int>>, density: Int, log: (String) -> Unit) {
        checkStatus()
        // Donkerheid, begrensd op 0 … 2.
        send(bytes(0x10, 0xFF, 0x10, 0x00, density.coerceIn(0, 2)), wait = true)
        // The reply to the density command is not examined.
        kotlinx.coroutines.delay(100)
        rasters.forEachIndexed { i, (raster, height) ->
            log(if (rasters.size > 1) "Label ${i + 1} van ${rasters.size} printen…" else "Label printen…")
            // Before each raster: the first command waits for a reply it does not examine, then 12
            // zero bytes and another command go out without waiting.
            send(bytes(0x10, 0xFF, 0x84, 0x00), wait = true)
            send(ByteArray(12))
            send(bytes(0x10, 0xFF, 0xFE, 0x01))

            // Header gives width in bytes, then height low byte first: 320 rows give 0x40, 0x01.
            val data = bytes(0x1D, 0x76, 0x30, 0x00,
                BYTES_PER_ROW, 0, height and 0xFF, (height shr 8) and 0xFF) + raster
            // With 320 rows the data is 8 + 3840 = 3848 bytes; at chunkSize 200 that is 20 writes,
            // the last of 48 bytes, 20 ms apart.
            var offset = 0
            while (offset < data.size) {
                write(data.copyOfRange(offset, minOf(offset + chunkSize, data.size)))
                offset += chunkSize
                kotlinx.coroutines.delay(20)
            }
            kotlinx.coroutines.delay(500)
            send(bytes(0x1D, 0x0C))
            kotlinx.coroutines.delay(300)

            // Wacht (lang) op de bevestiging van de printer; een time-out is geen fout.
            val resp = send(bytes(0x10, 0xFF, 0xFE, 0x45), wait = true, timeoutMs = 60_000)
            // A missing confirmation is only logged; the next label still prints.
            if (resp == null) {
                AppLog.info("Fichero: geen bevestiging na label ${i + 1}")
            } else if (resp.size > 1 && resp[0].toInt() and 0xFF == 0xFF) {
                val status = resp[1].toInt()
                when {
                    status and 0x02 != 0 -> throw PrinterException("De klep van de printer staat open.")
                    status and 0x04 != 0 -> throw PrinterException("De labels zijn op.")
                    status and 0x01 != 0 -> throw PrinterException("De printer is te warm. Wacht even.")
                    else -> throw PrinterException("De printer meldde een fout ($status).")
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun close() {
        // Separate runCatching calls let close go ahead even if disconnect throws; the deferreds
        // are reset by connect, not here.
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null; writeChar = null
    }

    companion object {
        /** Breedte van de printkop: 12 bundels. */
        const val PRINTHEAD_PX = 12 * 8
        /** Pixels per millimeter bij 203 dpi. */
        const val DOTS_PER_MM = 8
        /**
         * Equals PRINTHEAD_PX / 8; both the raster header and packRaster use it.
         */
        const val BYTES_PER_ROW = 12

        /**
         * 16-bit UUIDs on the Bluetooth base UUID; 2902 is the standard client configuration
         * descriptor.
         */
        private val SERVICE = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb")
        private val WRITE = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb")
        private val NOTIFY = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val NAME_PREFIXES = listOf("FICHERO", "D11s")

        /**
         * From API 31 scanning and connecting need the Bluetooth permissions; before that, BLE
         * scanning needs fine location.
         */
        fun permissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= 31) arrayOf(
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT",
            ) else arrayOf("android.permission.ACCESS_FINE_LOCATION")

        /** Zet een op printhoogte staand label om. De printer schrijft regel voor
         *  regel, dus wordt het label eerst 90° gedraaid; met [rotate180] wordt
         *  het bovendien 180° gedraaid. */
        fun toRaster(label: Bitmap, rotate180: Boolean): Pair<ByteArray, Int> {
            // getPixels fills ARGB ints row by row.
            val px = IntArray(label.width * label.height)
            label.getPixels(px, 0, label.width, 0, 0, label.width, label.height)
            return packRaster(px, label.width, label.height, rotate180)
        }

        /** Pure bewerking op de pixels. Pixel (sx,sy) van de bron ligt op (r,c) van de rij. */
        internal fun packRaster(px: IntArray, width: Int, height: Int, rotate180: Boolean): Pair<ByteArray, Int> {
            // Each source column becomes one printed row, so the returned height equals the bitmap
            // width.
            val rows = width // 90° draaien maakt de breedte de lengteas
            val out = ByteArray(rows * BYTES_PER_ROW)
            // c is the head dot 0..95; dot c goes to byte c / 8, most significant bit first.
            for (r in 0 until rows) for (c in 0 until PRINTHEAD_PX) {
                // Unrotated, dot c reads source row 95 - c; with rotate180 the columns run
                // backwards and dot c reads row c.
                val sx = if (rotate180) rows - 1 - r else r
                val sy = if (rotate180) c else PRINTHEAD_PX - 1 - c
                // Rows outside the bitmap stay blank: with height 80 and no rotation, dots 0..15
                // stay empty.
                if (sy !in 0 until height) continue
                val p = px[sx + width * sy]
                // Integer luminance with weights 0.299, 0.587, 0.114; pure red gives 76, below
                // INK_THRESHOLD.
                val lum = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                // A pixel needs alpha above 127 as well as low luminance, so transparent pixels
                // stay blank.
                if ((p ushr 24) > 127 && lum < INK_THRESHOLD)
                    // E.g. dot 10 sets mask 0x20 in byte 1 of the row.
                    out[r * BYTES_PER_ROW + c / 8] = (out[r * BYTES_PER_ROW + c / 8].toInt() or (0x80 ushr (c % 8))).toByte()
            }
            return out to rows
        }

        /** Lichtsterkte onder deze waarde telt als een te printen punt. */
        const val INK_THRESHOLD = 176
    }
}
