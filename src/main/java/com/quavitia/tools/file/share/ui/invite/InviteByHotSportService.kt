/*
 * Serves an APK over plain HTTP to devices that join a Wi-Fi hotspot opened by this bound service.
 * Binding asks WifiApOpenHelper to open the hotspot. When the helper reports the IP, SSID and
 * password, openShare creates the lazy server socket, reports the address through onHotspotReady
 * and accepts connections on the IO dispatcher. Each accepted socket goes to dealFileT, which
 * writes an HTTP 200 response with the APK body while a sibling coroutine drains the request
 * headers. onDestroy closes the server socket, the tracked client sockets and the hotspot.
 */
package com.quavitia.tools.file.share.ui.invite

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.text.TextUtils
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.helper.closeQuietly
import com.quavitia.tools.file.share.helper.createServerSocket
import com.quavitia.tools.file.share.service.hot.WifiApOpenHelper
import com.quavitia.tools.file.share.util.log.logV
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class InviteByHotSportService : LifecycleService() {

    /**
     * Lazy, so the helper is built on the first bind; onDestroy uses it too and closes the hotspot
     * through it.
     */
    private val wifiApOpenHelper by lazy { WifiApOpenHelper(application) }
    private val binder by lazy { InviteByHotSportBinder() }

    /**
     * 构建ServerSocket
     */
    private val serverSocket: Pair<Int, ServerSocket> by lazy { createServerSocket() }
    /**
     * A concurrent queue because IO coroutines add and remove sockets while onDestroy iterates it
     * on the main thread.
     */
    private val clientSockets = ConcurrentLinkedQueue<Socket>()

    /**
     * Invoked from the lifecycle scope once the server socket exists, and cleared in onDestroy so
     * the service no longer holds the caller's lambda.
     */
    var onHotspotReady: ((String, Int, String, String) -> Unit)? = null

    /**
     * Returns as soon as the child coroutine is launched; the work runs in the accept loop's
     * scope, so cancelling that loop cancels transfers in progress.
     */
    private suspend fun dealFileT(scope: CoroutineScope, socket: Socket?) {
        scope.launch(Dispatchers.IO) {
            if (socket == null || !socket.isConnected) {
                return@launch
            }
            logV("dealFileT  receiveBufferSize = " + socket.receiveBufferSize + ", sendBufferSize = " + socket.sendBufferSize)
            // Tracked before the APK is loaded, so onDestroy can close the socket while loading is
            // still under way.
            clientSockets.add(socket)
            val time = socket.soTimeout
            val info = InviteApkLoader.loadShareMeApk(this@InviteByHotSportService)
            var url = info?.first
            var length = info?.second
            if (url == null) {
                logV("dealFileT is null")
                socket.closeQuietly()
                return@launch
            }
            // Completed only in the reader's invokeOnCompletion, which fires on normal end, on
            // failure, and on the early return when there is no input stream.
            val requestRead = Job()
            scope.launch(Dispatchers.IO) {
                val stream = contentResolver.openInputStream(url) ?: return@launch
                // Half the send buffer, capped at 3 KB: a send buffer of 4096 gives 2048, and one
                // of 8192 gives 4096, which is cut to 3072.
                val bufferSize = (socket.sendBufferSize / 2).coerceAtMost(3 * 1024)
                try {
                    logV("dealFileT HTTP start")
                    val outputStream: OutputStream = socket.getOutputStream()
                    // Status line, content type, Content-Length taken from the loader, then the
                    // blank line that ends the headers; the APK bytes follow directly.
                    outputStream.write("HTTP/1.1 200 OK\r\n".toByteArray())
                    outputStream.write("Content-Type:application/vnd.android.package-archive;charset=utf-8\r\n".toByteArray())
                    outputStream.write(("Content-Length:" + length + "\r\n").toByteArray())
                    outputStream.write(("\r\n").toByteArray())
                    logV("dealFileT HTTP start file")
                    val buf = ByteArray(bufferSize)
                    var len = -1
                    //apk文件响应文件
                    while (stream.read(buf).also { len = it } != -1) {
                        // A "Connection reset" error means the client has gone, so sending stops
                        // and the code goes on to flush and close; any other write error reaches
                        // the outer catch and is logged.
                        try {
                            outputStream.write(buf, 0, len)
                        } catch (e: Exception) {
                            if (e is SocketException && "Connection reset" == e.message) {
                                e.printStackTrace()
                                break
                            } else {
                                throw e
                            }
                        }
                    }
                    logV("dealFileT HTTP start file end")
                    //刷新写出
                    outputStream.flush()
                    // Closing with request bytes still unread would reset the connection and
                    // could cut the body short on the client, so the request is read first.
                    requestRead.join()
                    //关闭流
                    outputStream.close()
                } catch (e: java.lang.Exception) {
                    logV("dealFileT " + e.message)
                    e.printStackTrace()
                } finally {
                    // Runs whether the transfer finished or failed, so every socket that got this
                    // far is closed and removed from clientSockets.
                    try {
                        socket.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    logV("dealFileT " + serverSocket.second.isClosed)
                    clientSockets.remove(socket)
                }
            }
            // Runs at the same time as the writer, reading the client's request so that its bytes
            // are consumed before the socket is closed.
            scope.launch(Dispatchers.IO) {
                val input = socket.getInputStream() ?: return@launch
                val reader = BufferedReader(InputStreamReader(input), 1024)
                try {
                    // readLine strips line terminators, so the blank line after the headers
                    // arrives as an empty string and ends the loop; a null means the stream ended.
                    while (socket.isConnected) {
                        var str = reader.readLine()
                        if (str == null) {
                            break
                        }
                        if (str == "\n") {
                            logV("read read \\n")
                        }
                        if (str == "\r\n") {
                            logV("read read \\r\\n")
                        }
                        if (TextUtils.isEmpty(str)) {
                            logV("read read empty")
                        }
                        if (TextUtils.isEmpty(str) || str == "\n" || str == "\r\n") {
                            logV("read read finish read.")
                            break
                        }
                    }
                } catch (e: java.lang.Exception) {
                    // Errors, including a closed socket when the writer finishes first, are only
                    // printed; completion still releases the writer.
                    if (e is SocketException) {
                        if ("Socket closed" == e.message) {
                            e.printStackTrace()
                        } else {
                            e.printStackTrace()
                        }
                    } else {
                        e.printStackTrace()
                    }
                }
            }.invokeOnCompletion { requestRead.complete() }
        }
    }

    /**
     * launchWhenCreated defers the body until the lifecycle is at least CREATED, and the first
     * read of serverSocket here creates the socket and chooses its port.
     */
    private fun openShare(ip: String, ssid: String, pwd: String) {
        lifecycleScope.launchWhenCreated {
            val pair: Pair<Int, ServerSocket> = serverSocket
            val port: Int = pair.first
            // Arguments are the IP, the server port, the SSID and the password, in that order.
            onHotspotReady?.invoke(ip, port, ssid, pwd)
            launch(Dispatchers.IO) {
                val serverSocket = pair.second
                // accept blocks until a client connects. Closing the server socket in onDestroy
                // makes it throw, the error is printed, and the isClosed check then ends the loop.
                while (this.isActive && !serverSocket.isClosed) {
                    try {
                        logV("InviteByHotSport accept")
                        val socket = serverSocket.accept()

                        dealFileT(this, socket)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Covers the loop ending through cancellation while the socket is still open.
                if (!serverSocket.isClosed) {
                    serverSocket.closeQuietly()
                }
            }
        }
    }

    private fun onWifiApOpened(ip: String, ssid: String, pwd: String, bssid: String) {
        // The BSSID is not passed on; the server socket's own port is reported with the rest.
        openShare(ip, ssid, pwd)
    }

    /**
     * Hands back the service instance itself, so a client in the same process can set
     * onHotspotReady.
     */
    inner class InviteByHotSportBinder : Binder() {
        fun getService(): InviteByHotSportService {
            return this@InviteByHotSportService
        }
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        logV("InviteByHotSport onBind")
        try {
            // A failure to open the hotspot is only printed; the binder is still returned, and
            // then onHotspotReady is not called.
            wifiApOpenHelper.openWifiAp { ip, ssid, pwd, bssid ->
                onWifiApOpened(ip, ssid, pwd, bssid)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "onBind: ${e.message}"
        }
        return binder
    }

    /**
     * If serverSocket was never created, reading it here creates it and then closes it at once.
     */
    override fun onDestroy() {
        super.onDestroy()
        logV("InviteByHotSport onDestroy")
        this.onHotspotReady = null
        try {
            if (!serverSocket.second.isClosed) {
                serverSocket.second.closeQuietly()
            }
            clientSockets.forEach {
                it.closeQuietly()
            }
            clientSockets.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        wifiApOpenHelper.closeWifiAp()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        logV("InviteByHotSport onUnbind")
        return super.onUnbind(intent)
    }

    fun testOpen() {
    }
}
