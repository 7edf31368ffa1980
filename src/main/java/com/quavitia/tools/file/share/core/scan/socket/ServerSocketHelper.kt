/*
 * Listens on the message and file ports in two independent IO coroutines and pairs incoming
 * connections by the remote host name. Whichever side of a pair arrives second finds its partner
 * in the other map, posts the message/file pair and ends its own accept loop. Both maps are
 * guarded by the same lock, the msgSockets monitor, so a check-then-store on one side cannot
 * interleave with the other. release cancels both jobs, closes the server sockets and clears the
 * fields so initServer can start again.
 */
package com.quavitia.tools.file.share.core.scan.socket

import androidx.lifecycle.MediatorLiveData
import com.quavitia.tools.action.kt.action.closeQuietly
import com.quavitia.tools.file.share.core.scan.WlanConstants
import com.quavitia.tools.file.share.helper.CloseableCScope
import com.quavitia.tools.file.share.util.log.logV
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ServerSocketHelper(private val scope: CloseableCScope, private val transferLiveData: MediatorLiveData<Pair<Socket, Socket>>) {

    /**
     * Created lazily inside the message job and kept across loop iterations. release sets it back
     * to null.
     */
    private var msgServer: ServerSocket? = null
    private var fileServer: ServerSocket? = null
    private var msgJob: Job? = null
    private var fileJob: Job? = null
    private val msgSockets = ConcurrentHashMap<String, Socket>()
    private val fileSockets = ConcurrentHashMap<String, Socket>()


    /**
     * @param callback 出错时返回错误码
     */
    fun initServer(callback: (Int) -> Unit) {
        // The job fields act as the guard, so a repeated call starts nothing until release has
        // cleared them.
        if (msgJob == null) {
            msgJob = scope.launch(Dispatchers.IO) {
                logV("startWait msgJob while,")
                while (isActive) {
                    val socket = try {
                        // Bound once: the loop goes on accepting on the same server socket.
                        if (msgServer == null) msgServer = ServerSocket().apply {
                            reuseAddress = true
                            bind(InetSocketAddress(WlanConstants.MSG_PORT))
                        }
                        // A closed server, such as after release, ends the loop and reports -1
                        // instead of accepting.
                        if (msgServer?.isClosed == true) {
                            return@launch  callback(-1)
                        }
                        msgServer?.accept()
                    } catch (e: Exception) {
                        logV("starWait msg error ${e.message}")
                        // Any bind or accept failure stops the message loop for good and reports
                        // -1.
                        return@launch callback.invoke( -1)
                    }
                    socket?.let {
                        if (it.isConnected) {
                            logV("starWait msg ${it.remoteSocketAddress} ${it.localSocketAddress} ${System.currentTimeMillis() / 1000L}")
                            val host = it.inetAddress.hostName
                            if (host != null) {
                                // Both loops lock on msgSockets, so this lookup and the store on
                                // the other side are atomic together.
                                synchronized(msgSockets) {
                                    val fileSocket = fileSockets[host]
                                    // If the file socket from the same host arrived first, the two
                                    // are paired and this loop ends after that one pair. A missing
                                    // or disconnected file entry is dropped, and this message
                                    // socket is kept until its partner arrives.
                                    if (fileSocket != null && fileSocket.isConnected) {
                                        transferLiveData.postValue(it to fileSocket)
                                        return@launch
                                    } else {
                                        fileSockets.remove(host)
                                        // A later message socket from the same host replaces the
                                        // earlier entry.
                                        msgSockets[host] = it
                                    }
                                }

                            } else logV("startWait msg Error host is null")
                        }
                    }

                }
            }
        }
        if (fileJob == null) {
            fileJob = scope.launch(Dispatchers.IO) {
                // Unlike the message server, this one is bound once before the loop starts, so a
                // bind failure reports -1 and the job ends.
                fileServer = try {
                    ServerSocket().apply {
                        reuseAddress = true
                        bind(InetSocketAddress(WlanConstants.FILE_PORT))
                    }
                } catch (e: Exception) {
                    logV("starWait file error ${e.message}")
                    return@launch callback.invoke(-1)
                }
                while (isActive) {
                    logV("startWait fileJob while,")
                    val socket = try {
                        fileServer?.isClosed?.let { fileServer?.accept() }
                    } catch (e: Exception) {
                        logV("starWait file error ${e.message}")
                        null
                    }
                    socket?.let {
                        if (it.isConnected) {
                            logV("starWait file ${it.remoteSocketAddress} ${it.localSocketAddress} ${System.currentTimeMillis() / 1000L}")
                            val host = it.inetAddress.hostName
                            if (host != null) {
                                synchronized(msgSockets) {
                                    val msgSocket = msgSockets[host]
                                    // This mirrors the message side: a matching connected message
                                    // socket completes the pair, otherwise this file socket waits
                                    // in fileSockets.
                                    if (msgSocket != null && msgSocket.isConnected) {
                                        transferLiveData.postValue(msgSocket to it)
                                        return@launch
                                    } else {
                                        msgSockets.remove(host)
                                        fileSockets[host] = it
                                    }
                                }
                            } else logV("startWait file happen Error, socket host is null")
                        }
                    }
                }
            }
        }
    }

    fun release() {
        // Cancelling alone does not interrupt a blocking accept. Closing the servers makes accept
        // throw, which lets both loops exit.
        msgJob?.cancel()
        fileJob?.cancel()
        msgServer?.closeQuietly()
        msgServer = null
        fileServer?.closeQuietly()
        fileServer = null
        msgJob = null
        fileJob = null
    }


}
