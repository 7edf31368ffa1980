/*
 * Registering in init means that constructing the receiver starts delivery at once, with no
 * separate start call. The owner must later call unregisterReceiver on the same context.
 */
package com.quavitia.tools.file.share.core.cmd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Bluetooth discovery results: registers itself on [ctx] as soon as it is made, hands each found
 * device to [listener] and tells it when discovery finishes. The owner unregisters it.
 */
class BtReceiver(ctx: Context, private val listener: BtFoundListener<BluetoothDevice>) : BroadcastReceiver() {

    init {
        ctx.registerReceiver(this, IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        })
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND ->
                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.let { listener.foundDev(it) }
            // Actions outside the filter match no branch and do nothing.
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> listener.onComplete()
        }
    }
}
