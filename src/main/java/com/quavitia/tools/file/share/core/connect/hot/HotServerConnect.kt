/*
 * Runs two listening sockets, on MSG_PORT and FILE_PORT, each accepting in its own IO coroutine.
 * Accepted sockets wait in a map keyed by remote host name. Once one host has connected on both
 * ports, the pair is posted as (message, file) and the servers are stopped. onStop, also called
 * from onCleared, tears everything down so initServer can start again.
 */
package com.quavitia.tools.file.share.core.connect.hot

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.quavitia.tools.file.share.core.connect.ConnectInterface
import com.quavitia.tools.file.share.util.log.logV
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HotServerConnect(ctx: Application) : ConnectInterface<Socket, Socket>(ctx) {
    /**
     * Null before a successful bind and after onStop; while null, the accept loop returns from its
     * coroutine through the elvis branch.
     */
    private var msgServerSocket: ServerSocket? = null
    private var fileServerSocket: ServerSocket? = null
    /**
     * A non-null job marks that server as started and blocks a second launch.
     */
    private var msgJob: Job? = null
    private var fileJob: Job? = null
    /**
     * Sockets waiting for their partner, keyed by remote host name; both maps are changed only
     * while holding the msgSockets lock.
     */
    private val msgSockets = ConcurrentHashMap<String, Socket>()
    private val fileSockets = ConcurrentHashMap<String, Socket>()

    private fun startMsgServer() {
        if (msgJob != null) return
        msgJob = viewModelScope.launch(Dispatchers.IO) {
            // Address reuse is set before bind so a restarted server can take the port again; if
            // bind fails, the socket is closed and the field stays null, which ends this job.
            msgServerSocket = ServerSocket().run {
                try {
                    reuseAddress = true
                    bind(InetSocketAddress(MSG_PORT))
                    logV("startWait msgServerSocket port = $localPort $MSG_PORT ")
                    this
                } catch (e: Exception) {
                    logV("startWait msg bind error ${e.message}")
                    close()
                    null
                }
            }
            logV("startWait msgJob while,")
            while (this.isActive) {
                msgServerSocket?.run {
                    // accept blocks; if it throws, for example after onStop closed the socket,
                    // this pass is skipped.
                    val socket: Socket? = try {
                        accept()
                    } catch (e: Exception) {
                        logV("starWait msg error ${e.message}")
                        null
                    }
                    if (socket?.isConnected != true) return@run
                    val host = socket.inetAddress.hostName
                    if (host == null) {
                        logV("startWait msg Error host is null")
                        return@run
                    }
                    // Example: host A connects on the message port first, finds no file socket,
                    // and is stored here; its later file connection finds this entry and posts the
                    // pair. One shared lock keeps each check-and-store atomic across both loops.
                    synchronized(msgSockets) {
                        val fileSocket = fileSockets[host]
                        if (fileSocket?.isConnected == true) {
                            transferLiveData.postValue(socket to fileSocket)
                            // onStop cancels both jobs and closes both server sockets, so the
                            // other loop's blocked accept throws and that loop exits.
                            onStop()
                        } else {
                            fileSockets.remove(host)
                        }
                        msgSockets[host] = socket
                    }
                } ?: return@launch
            }
        }
    }
    private fun startFileServer() {
        if (fileJob != null) return
        fileJob = viewModelScope.launch(Dispatchers.IO) {
            fileServerSocket = ServerSocket().run {
                try {
                    reuseAddress = true
                    bind(InetSocketAddress(FILE_PORT))
                    this
                } catch (e: Exception) {
                    logV("startWait file bind error ${e.message}")
                    close()
                    null
                }
            }
            while (this.isActive) {
                fileServerSocket?.run {
                    logV("startWait fileJob while,")
                    val socket: Socket? = try {
                        accept()
                    } catch (e: Exception) {
                        logV("starWait file error ${e.message}")
                        null
                    }
                    if (socket?.isConnected != true) return@run
                    val host = socket.inetAddress.hostName
                    if (host == null) {
                        logV("startWait file happen Error, socket host is null")
                        return@run
                    }
                    synchronized(msgSockets) {
                        val msgSocket = msgSockets[host]
                        if (msgSocket?.isConnected == true) {
                            // The pair is always ordered message socket first, whichever port
                            // connected last.
                            transferLiveData.postValue(msgSocket to socket)
                            onStop()
                        } else {
                            msgSockets.remove(host)
                        }
                        fileSockets[host] = socket
                    }
                } ?: return@launch
            }
        }
    }

    /**
     * An exception from starting the message server is printed, and the file server is still
     * started.
     */
    private fun startWait() {
        if (msgJob != null && fileJob != null) return
        try {
            startMsgServer()
        } catch(ex: Exception) {
            ex.printStackTrace()
        }
        startFileServer()
    }

    /**
     * completeInit runs right after the jobs are launched, without waiting for either port to be
     * bound.
     */
    fun initServer(completeInit: () -> Unit) {
        startWait()
        completeInit.invoke()
    }

    override fun onCleared() {
        super.onCleared()
        onStop()
    }

    /**
     * Setting the jobs to null lets startWait launch fresh servers; the pending socket maps are
     * not cleared.
     */
    fun onStop() {
        msgJob?.cancel()
        fileJob?.cancel()
        msgServerSocket?.close()
        msgServerSocket = null
        fileServerSocket?.close()
        fileServerSocket = null
        msgJob = null
        fileJob = null
    }
}
