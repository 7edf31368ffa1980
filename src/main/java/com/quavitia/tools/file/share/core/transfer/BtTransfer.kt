/*
 * Gives IoTransfer its message and file streams from two Bluetooth sockets, one per channel. set
 * must run before any getter or stop: both fields are lateinit, and reading them earlier throws
 * UninitializedPropertyAccessException.
 */
package com.quavitia.tools.file.share.core.transfer

import android.app.Application
import android.bluetooth.BluetoothSocket
import com.quavitia.tools.file.share.helper.closeQuietly
import java.io.InputStream
import java.io.OutputStream

class BtTransfer(ctx: Application) : IoTransfer(ctx) {

    private lateinit var msgSocket: BluetoothSocket
    private lateinit var fileSocket: BluetoothSocket

    override fun getFileInputStream(): InputStream? {
            // Returns null instead of a stream while the file socket is not connected; the other
            // three getters follow the same rule for their socket.
            if (!fileSocket.isConnected) {
                return null
            }
            return fileSocket.inputStream
        }
    override fun getFileOutputStream(): OutputStream? {
            if (!fileSocket.isConnected) {
                return null
            }
            return fileSocket.outputStream
        }
    override fun getMsgInputStream(): InputStream? {
            if (!msgSocket.isConnected) {
                return null
            }
            return msgSocket.inputStream
        }
    override fun getMsgOutputStream(): OutputStream? {
            if (!msgSocket.isConnected) {
                return null
            }
            return msgSocket.outputStream
        }

    fun set(msgSocket: BluetoothSocket, fileSocket: BluetoothSocket) {
        this.msgSocket = msgSocket
        this.fileSocket = fileSocket
    }

    /**
     * The parent stop runs first, and then both sockets are closed quietly so one failure does not
     * skip the other.
     */
    override fun stop() {
        super.stop()
        msgSocket.closeQuietly()
        fileSocket.closeQuietly()
    }
}
