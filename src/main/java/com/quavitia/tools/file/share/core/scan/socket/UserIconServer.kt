/*
 * Serves the user's custom head icon over TCP: each accepted connection receives the raw bytes of
 * the icon file and is then closed. The socket is bound as soon as the object is built.
 * startServer runs one accept loop on the given scope. stopServer closes the socket, so a later
 * startServer finds it closed and its loop exits at once.
 */
package com.quavitia.tools.file.share.core.scan.socket

import android.app.Application
import com.quavitia.tools.file.share.core.scan.WlanConstants
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.closeQuietly
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.io.copyTo

class UserIconServer(val app: Application, val scope: CoroutineScope) {
    /**
     * Keeps startServer from launching a second accept loop; stopServer clears it.
     */
    var isInit = false
    // Listens on the fixed icon port
    val server = ServerSocket().apply {
        // Must be set before bind so the fixed port can be bound again while an earlier socket on
        // it is still lingering.
        reuseAddress = true
        bind(InetSocketAddress(WlanConstants.USER_PORT))
    }

    fun startServer() {
        if (isInit) return
        isInit = true
        scope.launch(Dispatchers.IO) {
            // stopServer closes the socket, which ends the loop as well.
            while (isActive && !server.isClosed) {
                try {
                    // Blocks until a client connects; after stopServer it throws, the catch below
                    // logs it, and the loop condition then sees the closed socket.
                    val client = server.accept() ?: continue
                    // Each client is served in its own child coroutine so a slow reader does not
                    // hold up the next accept.
                    launch(Dispatchers.IO) {
                        val path = HeadIconH.getCustomsHead(app)
                        // With no custom icon path the client gets zero bytes and is just closed.
                        if (path.isNotEmpty()) {
                            try {
                                FileInputStream(File(path)).use { fis ->
                                    fis.copyTo(client.getOutputStream())
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // Closing the client ends its data and frees the socket.
                        client.closeQuietly()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun stopServer() {
        server.closeQuietly()
        isInit = false
    }
}
