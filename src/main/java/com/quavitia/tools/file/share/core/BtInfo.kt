/*
 * Holds one peer's user, MAC address and open Bluetooth socket; device, name and RSSI are set
 * later, with RSSI starting at Short.MAX_VALUE.
 */
package com.quavitia.tools.file.share.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import com.quavitia.tools.file.share.data.User

class BtInfo(
    val user: User, val mac: String, val socket: BluetoothSocket
) {
    var device: BluetoothDevice? = null
    var btName: String = ""
    var RSSI: Short = Short.MAX_VALUE
}
