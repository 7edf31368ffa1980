/*
 * Sets up a file-explore session with a Wi-Fi P2P peer, answers the peer's scan, send and download
 * requests, and keeps UI-facing state: the selected tab, the handshake and the chat messages.
 * bindFileExplore connects, handshakes, stores the handshake in state and registers a listener
 * that appends incoming messages. It then suspends in serve() and reports the session's end
 * through the callback on the main dispatcher. The request handlers are built lazily into one
 * shared FileExplore instance. For local requests they hand the transfer work to PeersSendDown in
 * IO coroutines and return their response at once.
 */
package com.fenvaro.p2plib.wifi

import android.content.Context
import com.fenvaro.p2plib.R
import com.fenvaro.p2plib.core.RxBridge
import com.fenvaro.p2plib.core.RxBridgeImpl
import com.fenvaro.p2plib.core.Stateable
import com.fenvaro.p2plib.setting.Settings
import com.almero.tfiletransporter.transferproto.fileexplore.ExploreRequest
import com.almero.tfiletransporter.transferproto.fileexplore.FileExplore
import com.almero.tfiletransporter.transferproto.fileexplore.FileExploreListener
import com.almero.tfiletransporter.transferproto.fileexplore.FileExploreStatus
import com.almero.tfiletransporter.transferproto.fileexplore.Handshake
import com.almero.tfiletransporter.transferproto.fileexplore.awaitHandshake
import com.almero.tfiletransporter.transferproto.fileexplore.connectTo
import com.almero.tfiletransporter.transferproto.fileexplore.connectToServer
import com.almero.tfiletransporter.transferproto.fileexplore.serve
import com.almero.tfiletransporter.transferproto.fileexplore.startHandshake
import com.almero.tfiletransporter.transferproto.fileexplore.model.DownloadFilesReq
import com.almero.tfiletransporter.transferproto.fileexplore.model.DownloadFilesResp
import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import com.almero.tfiletransporter.transferproto.fileexplore.model.ScanDirReq
import com.almero.tfiletransporter.transferproto.fileexplore.model.ScanDirResp
import com.almero.tfiletransporter.transferproto.fileexplore.model.SendFilesReq
import com.almero.tfiletransporter.transferproto.fileexplore.model.SendFilesResp
import com.almero.tfiletransporter.transferproto.fileexplore.model.SendMsgReq
import log.AndroidLog
import transfer.FileEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.File
import java.net.InetAddress
import java.util.Optional
import kotlin.math.min

object PeersFileExplore: RxBridge by RxBridgeImpl(), Stateable<PeersFileExplore.FileTransportActivityState> by Stateable(PeersFileExplore.FileTransportActivityState()) {
    val tag = WifiP2PApi.TAG

    /**
     * The handshake stays empty until bindFileExplore completes a successful handshake.
     */
    data class FileTransportActivityState(
        val selectedTabType: DirTabType = DirTabType.MyApps,
        val handshake: Optional<Handshake> = Optional.empty(),
        val messages: List<Message> = emptyList(),
    )

    enum class DirTabType {
        MyApps, MyImages, MyDir, RemoteDir, Message
    }

    /**
     * fromRemote is true for messages delivered by the session listener.
     */
    data class Message(
        val time: Long,
        val msg: String,
        val fromRemote: Boolean
    )

    /**
     * Only a local request starts sending the listed files. Every request gets a response with
     * this side's maximum connection setting.
     */
    private val downloadFilesRequest: ExploreRequest<DownloadFilesReq, DownloadFilesResp> by lazy {
        object : ExploreRequest<DownloadFilesReq, DownloadFilesResp> {
            override fun onRequest(
                fromLocal: Boolean,
                request: DownloadFilesReq
            ): DownloadFilesResp {
                if (fromLocal) {
                    CoroutineScope(Dispatchers.IO).launch {
                        sendFiles(request.downloadFiles)
                    }
                }
                // blockingGet blocks the thread that calls onRequest until the setting is read.
                return DownloadFilesResp(Settings.transferFileMaxConnection().blockingGet())
            }
        }
    }
    /**
     * Answers a directory scan by echoing the requested path with two empty lists.
     */
    private val scanDirRequest: ExploreRequest<ScanDirReq, ScanDirResp> by lazy {
        object : ExploreRequest<ScanDirReq, ScanDirResp> {
            override fun onRequest(
                fromLocal: Boolean,
                request: ScanDirReq
            ): ScanDirResp {
                return if (!Settings.isShareMyDir().blockingGet()) {
                    ScanDirResp(request.requestPath, emptyList(), emptyList())
                } else {
                    ScanDirResp(request.requestPath, emptyList(), emptyList())
                }
            }
        }
    }

    /**
     * For a local request, the download uses the smaller of the peer's and this side's connection
     * limits, passed through Settings.limitConnection. For example, if the peer allows 8 and the
     * setting here is 4, min gives 4.
     */
    private val sendFilesRequest: ExploreRequest<SendFilesReq, SendFilesResp>  by lazy {
        object : ExploreRequest<SendFilesReq, SendFilesResp> {
            override fun onRequest(
                fromLocal: Boolean,
                request: SendFilesReq
            ): SendFilesResp {
                if (fromLocal) {
                    CoroutineScope(Dispatchers.IO).launch {
                        PeersSendDown.downloadFiles(request.sendFiles, Settings.transferFileMaxConnection().await().let { selfMaxConnection ->
                            val sendMaxCount = request.maxConnection
                            Settings.limitConnection(min(sendMaxCount, selfMaxConnection))
                        })
                    }
                }
                return SendFilesResp(524288)
            }
        }
    }

    /**
     * Created on first access with the three handlers, then shared by bindFileExplore and restart.
     */
    val fileExplore: FileExplore by lazy {
        FileExplore(AndroidLog, scanDirRequest, sendFilesRequest, downloadFilesRequest)
    }

    /**
     * Returns immediately. Connect, handshake, serve and the callbacks all run in a new IO
     * coroutine.
     */
    fun bindFileExplore(context: Context, remoteAddress: InetAddress, isClient: Boolean, localAddress: InetAddress, connectionResultCallback: FileExploreCallback? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            val connectResult = if (isClient) {
                runCatching {
                    // A timeout throws inside runCatching, so it becomes an ordinary failure
                    // result.
                    withTimeout(5000) {
                        fileExplore.connectTo(localAddress)
                    }
                }
            } else {
                // Up to three attempts, each one preceded by a short delay.
                var connectTimes = 3
                // Holds the last attempt's result, so a failure message reflects the final error.
                var result: Result<Unit>
                do {
                    delay(200)
                    result = runCatching {
                        fileExplore.connectToServer(remoteAddress)
                    }
                } while (result.isFailure && --connectTimes > 0)
                result
            }
            // On connect failure, searching and the server are stopped before the callback. The
            // callback itself runs on the main dispatcher.
            if (connectResult.isFailure) {
                // Falls back to an empty detail when the exception has no message.
                val msg = context.getString(R.string.connection_connect_error, connectResult.exceptionOrNull()?.message ?: "")
                WifiP2PApi.stopSearching()
                WifiP2PApi.stopServer()
                withContext(Dispatchers.Main) { connectionResultCallback?.onConnectionFailed(isClient, msg) }
                return@launch
            }
            // The client waits at most 3000 ms for the peer's handshake. The server starts the
            // handshake itself with no timeout.
            val handshakeResult = if (isClient) {
                runCatching { withTimeout(3000) { fileExplore.awaitHandshake() } }
            } else {
                runCatching { fileExplore.startHandshake() }
            }
            if (handshakeResult.isFailure) {
                // Unlike the connect-failure path, here the stop calls also run on the main
                // dispatcher.
                withContext(Dispatchers.Main) {
                    val msg = context.getString(R.string.connection_handshake_error, handshakeResult.exceptionOrNull()?.message ?: "")
                    WifiP2PApi.stopSearching()
                    WifiP2PApi.stopServer()
                    connectionResultCallback?.onConnectionFailed(isClient, msg)
                }
                return@launch
            }
            withContext(Dispatchers.Main) {
                connectionResultCallback?.onConnectionSuccess(isClient)
            }
            AndroidLog.d(tag, "Handshake success!!")
            // The state update is awaited before the listener is registered, so the state holds
            // the handshake before any message is appended.
            updateState{ copy(handshake = Optional.ofNullable(handshakeResult.getOrNull())) }.await()
            fileExplore.addListener(object: FileExploreListener {
                override fun onNewMsg(msg: SendMsgReq) {
                    // Launched as a child of the binding coroutine on its IO dispatcher. Each
                    // incoming message is therefore appended without blocking the listener
                    // callback.
                    this@launch.launch {
                        updateNewMessage(Message(time = msg.sendTime, msg = msg.msg, fromRemote = true))
                    }
                }

                override fun onNewState(state: FileExploreStatus) {

                }
            })
            // Suspends while the session is served. Whenever it returns normally, searching and
            // the server are stopped and the close callback fires.
            fileExplore.serve()
            withContext(Dispatchers.Main) {
                val errorMessage = context.getString(R.string.connection_error_message)
                WifiP2PApi.stopSearching()
                WifiP2PApi.stopServer()
                connectionResultCallback?.onConnectionClosed(isClient, errorMessage)
            }
        }
    }

    /**
     * Zero-size entries are dropped first. For example, sizes [0, 10] leave one FileEntry, and if
     * nothing is left, PeersSendDown is not called.
     */
    suspend fun sendFiles(files: List<FileExploreFile>) {
        val files = files.filter { it.size > 0 }
        val sendFiles = files.map {
            FileEntry(File(it.path), it)
        }
        if (sendFiles.isEmpty()) {
            return
        }
        PeersSendDown.sendSenderFiles(sendFiles)
    }

    /**
     * Appends to the end of the list, so messages keep arrival order. The await makes the state
     * hold the message before this returns.
     */
    suspend fun updateNewMessage(msg: Message) {
        updateState {
            copy(messages = messages + msg)
        }.await()
    }

    /**
     * Only closes the shared instance's connection. Nothing here reconnects or resets the state.
     */
    fun restart() {
        fileExplore.closeConnection()
    }
}
