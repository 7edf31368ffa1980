/*
 * Binds a server socket to a free port chosen by the system and returns both.
 */
package com.quavitia.tools.file.share.helper

import java.net.ServerSocket

 fun createServerSocket():Pair<Int,ServerSocket> {
    val serverSocket = ServerSocket(0)
    return Pair(serverSocket.localPort, serverSocket)
}
