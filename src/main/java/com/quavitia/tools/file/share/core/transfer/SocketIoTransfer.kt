/*
 * Gives IoTransfer its message and file streams from two TCP sockets, one per channel. A getter
 * returns null instead of a stream when its socket is unconnected or closed, or when fetching the
 * stream throws, so callers must handle null. set has to run before any getter or stop, because
 * both sockets are lateinit.
 */
package com.quavitia.tools.file.share.core.transfer

import android.app.Application
import com.quavitia.tools.file.share.helper.closeQuietly
import com.quavitia.tools.file.share.util.log.logV
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

class SocketIoTransfer(ctx: Application) : IoTransfer(ctx) {

    private lateinit var msgSocket: Socket
    private lateinit var fileSocket: Socket

    override fun getFileInputStream(): InputStream? {
            // isConnected stays true after a connected socket is closed, so the isClosed check is
            // what turns away a closed socket.
            if (fileSocket.isConnected && !fileSocket.isClosed) {
                try {
                    // Fetching the stream can still throw, for example after input was shut down;
                    // that case is logged and returns null.
                    return fileSocket.getInputStream()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }
            logV("IO getFileInputStream isConnected = false")
            return null
        }
    override fun getFileOutputStream(): OutputStream? {
            if (fileSocket.isConnected && !fileSocket.isClosed) {
                try {
                    return fileSocket.getOutputStream()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }
            logV("IO getFileOutputStream isConnected = false")
            return null
        }
    override fun getMsgInputStream(): InputStream? {
            if (msgSocket.isConnected && !msgSocket.isClosed) {
                try {
                    return msgSocket.getInputStream()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }
            logV("IO getMsgInputStream isConnected = false")
            return null
        }
    override fun getMsgOutputStream(): OutputStream? {
            // The message output also turns away a socket whose output was shut down, which
            // getOutputStream would otherwise reject with an exception.
            if (msgSocket.isClosed || msgSocket.isOutputShutdown || !msgSocket.isConnected) {
                logV("IO getMsgOutputStream isConnected = false")
                return null
            }
            try {
                return msgSocket.getOutputStream()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

    fun set(msgSocket: Socket, fileSocket: Socket) {
        this.msgSocket = msgSocket
        this.fileSocket = fileSocket
    }

    /**
     * The parent stop runs before the sockets are closed; closing each socket also closes any
     * streams the getters handed out.
     */
    override fun stop() {
        super.stop()
        try {
            msgSocket.closeQuietly()
            fileSocket.closeQuietly()
        } catch (e: Exception) {
            e.printStackTrace()
            "发生错误:${e.message}"
        }
    }
}
