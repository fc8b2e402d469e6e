package com.garvoza.app.util

import android.bluetooth.BluetoothAdapter

object BluetoothAdapterCompat {
    /** True for a well-formed address such as "00:11:22:AA:BB:CC". */
    fun isValid(address: String): Boolean = BluetoothAdapter.checkBluetoothAddress(address)
}
