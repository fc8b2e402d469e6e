package com.garvoza.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

/**
 * Stand-in for the Bluetooth LE label printer (a device: not rebuilt). Under Robolectric it shows
 * up in the LE scan under a Fichero name, and through Robolectric's Bluetooth shadows answers the
 * GATT connection of util/FicheroPrinter.kt with the service, write and notify channels that code
 * looks for. It replies to the status request with its [status] byte, to the density and
 * label-start commands with an acknowledgement, and to the end-of-label request with "FF s" when
 * [status] is set, else an acknowledgement. It keeps every write it received, and the rasters
 * (rows of 12 bytes after a 1D 76 30 00 header) put together from the chunks.
 */
class FicheroPrinterStandIn(context: Context, val address: String = "DC:0D:30:00:00:01", var status: Int = 0) {
    val received = mutableListOf<ByteArray>()
    val rasters = mutableListOf<ByteArray>()
    private var raster: ByteArrayOutputStream? = null
    private var rasterSize = 0

    init {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName("FICHERO-STANDIN")
            setGattConnectionInterceptor { answer(it) }
        }
        // The scan result has no scan record (null) and a fixed RSSI of -50, so the scan shows no
        // advertised services or data, unlike a real LE device, whose advertisement carries them.
        @Suppress("DEPRECATION")
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
    }

    private fun answer(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val app = shadow.gattCallback
        val notify = BluetoothGattCharacteristic(uuid(0x2af0), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(uuid(0x18f0), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(uuid(0x2af1),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val bytes = c.value.copyOf()
                app.onCharacteristicWrite(g, c, status)
                reply(bytes)?.let { app.onCharacteristicChanged(g, notify, it) }
            }
        })
        shadow.notifyConnection(address)
    }

    /** Keeps [cmd] and gives the printer's answer to it, if it answers. */
    private fun reply(cmd: ByteArray): ByteArray? {
        received += cmd
        if (raster != null) return collect(cmd, 0)
        val b = cmd.map { it.toInt() and 0xFF }
        return when {
            b.take(4) == listOf(0x1D, 0x76, 0x30, 0x00) && b.size >= 8 -> {
                rasterSize = (b[6] or (b[7] shl 8)) * 12
                raster = ByteArrayOutputStream()
                collect(cmd, 8)
            }
            b == listOf(0x10, 0xFF, 0x40) -> byteArrayOf(status.toByte())
            b == listOf(0x10, 0xFF, 0xFE, 0x45) -> if (status != 0) byteArrayOf(-1, status.toByte()) else byteArrayOf(1)
            b.take(3) == listOf(0x10, 0xFF, 0x10) || b == listOf(0x10, 0xFF, 0x84, 0x00) -> byteArrayOf(1)
            else -> null
        }
    }

    private fun collect(bytes: ByteArray, from: Int): ByteArray? {
        val out = raster!!
        out.write(bytes, from, bytes.size - from)
        if (out.size() >= rasterSize) { rasters += out.toByteArray(); raster = null }
        return null
    }

    private fun uuid(short: Int) = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short))
}
