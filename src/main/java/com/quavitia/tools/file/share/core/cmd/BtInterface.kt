/*
 * Base view model that keeps one Bluetooth socket and one reader coroutine per peer, keyed by the
 * MAC given at connect time. receiveCmd caches the socket and starts an IO loop that reads 4-byte
 * command codes, publishes results through LiveData, and tears the peer down when its socket drops
 * or a read fails. sendServerInfo writes to a peer inside lock, which uses sendQueue as a set of
 * MACs currently being written to, so writes to one peer never overlap. onCleared and
 * releaseSocket cancel the jobs and close the sockets.
 */
package com.quavitia.tools.file.share.core.cmd

import android.app.Application
import android.bluetooth.BluetoothSocket
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import com.quavitia.tools.file.share.core.BtInfo
import com.quavitia.tools.file.share.core.IpInfo
import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.helper.closeQuietly
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.helper.readByteArray
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.helper.toInt
import com.quavitia.tools.file.share.util.log.logV
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class BtInterface(ctx: Application): AndroidViewModel(ctx) {
    /**
     * Posted by command 6, pairing the built BtInfo with the IpInfo read from the stream.
     */
    val serverInfoLiveData = MediatorLiveData<Pair<BtInfo, IpInfo>>()
    /**
     * Posted with the value 1 whenever a peer sends command 7.
     */
    val clientStartConnectLiveData = MediatorLiveData<Byte>()
    // 回调 断开信息
    val disConnect = MediatorLiveData<String>()

    // 远程UserInfo信息
    internal val sockets = ConcurrentHashMap</*连接的时候的MAC*/String, BluetoothSocket>()
    // 远程UseInfo RemoteHandler工作任务
    internal val jobs = ConcurrentHashMap</*连接的时候的MAC*/String, Job>()
    // 发送队列
    private val sendQueue = ConcurrentLinkedQueue<String>()


    /**
     * Called by command 6 in receiveCmd, which passes the peer's MAC as btName.
     */
    protected fun createBtInfo(user: User, btName:String, socket: BluetoothSocket): BtInfo {
        return BtInfo(user, btName, socket)
    }

    /**
     * 是否可以连接
     */
    fun isConnectCan(mac: String) :Boolean {
        sockets[mac]?.let {
            if (it.isConnected) {
                return true
            } else {
                sockets.remove(mac)
                jobs.remove(mac)?.cancel()
                sendQueue.remove(mac)
                closeQuietly(it)
            }
        }
        return false
    }

    /**
     * With a null MAC the action runs unguarded. Otherwise this spins until no other caller holds
     * the same MAC.
     */
    suspend fun lock(mac: /*连接的时候的MAC*/String? ,action:()->Unit) {
        if (mac == null) {
            action()
            return
        }
        //自旋等待
        while (!synchronized(sendQueue) { if (sendQueue.contains(mac)) false else sendQueue.add(mac) }) {
            delay(4L)
        }
        try {
            action()
        } finally {
            // Releases the MAC even if the action throws, so later senders are not blocked
            // forever.
            sendQueue.remove(mac)
        }
    }


    override fun onCleared() {
        super.onCleared()
        releaseSocket()
    }

    /**
     * 统一接收远程指令
     */
    fun receiveCmd(mac: String, socket: BluetoothSocket) {
        logV("receiveCmd ${socket.remoteDevice.address}")
        // Only one reader per MAC. A duplicate call returns early and does not replace the cached
        // socket.
        if (jobs.containsKey(mac)) return
        sockets[mac] = socket
        jobs[mac] = viewModelScope.launch(Dispatchers.IO) {
            // 如果断开了,则退出循环
            while (isActive) {
                if (!socket.isConnected) {
                    logV("receiveCmd disConnected = ${socket.remoteDevice.name}")
                    disConnect.postValue(mac)
                    // 从缓存中删除socket
                    sockets.remove(mac)?.let { closeQuietly(it) }
                    jobs.remove(mac)?.cancel()
                    break
                }
                // A null stream skips straight to the next loop pass.
                val input = socket.inputStream ?: continue
                // 接收Peer命令
                val cmd = try {input.readByteArray(TransferInterface.temp4).toInt() } catch (e: IOException) {
                    logV("${e.message}(BtInterface.kt:155)")
                    //连接异常
                    -1
                }
                // Any code other than 6, 7 or -1 is ignored, and the loop reads the next code.
                when(cmd) {
                    6 -> {
                        val serverInfoDataPair = CommandDataHelper.clientGetServerInfo(input)
                        serverInfoLiveData.postValue(
                            createBtInfo(serverInfoDataPair.second, mac, socket)
                                    to serverInfoDataPair.first
                        )
                    }
                    7 -> {
                        // 发送被连接请求
                        clientStartConnectLiveData.postValue(1)
                    }
                    -1 -> {
                        logV("receiveCmd -1 name = ${socket.remoteDevice.name}")
                        disConnect.postValue(mac)
                        // 从缓存中删除socket
                        sockets.remove(mac)?.let { closeQuietly(it) }
                        jobs.remove(mac)?.cancel()
                        break;
                    }
                }
            }
        }
    }


    /**
     * 释放连接, 这里面都是释放刚开始被连上 TEST只存在与临时通信
     */
    public fun releaseSocket(ignoreId: /*连接的时候的MAC*/String = "allClear") {
        logV("releaseSocket $ignoreId job=${jobs.size} msg=${sockets.size} send=${sendQueue.size}")
        // Entries whose key equals ignoreId are kept. filterKeys copies the keys first, so
        // removing from the live map while iterating is fine.
        jobs.filterKeys { it != ignoreId }.keys.forEach { jobs.remove(it)?.cancel() }
        sockets.filterKeys { it != ignoreId }.keys.forEach { sockets.remove(it)?.let { closeQuietly(it) } }
        sendQueue.filter {  it != ignoreId }.forEach { sendQueue.remove(it) }
    }

    /**
     * Writes code 6 and then the payload. This is the stream the peer's command-6 branch reads.
     * Failures are only printed.
     */
    fun sendServerInfo(socket: BluetoothSocket, ipInfo: IpInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            lock(socket.remoteDevice.address) {
                logV("sendUseInfo isConnect = ${socket.isConnected} ,name = ${socket.remoteDevice.address}")
                val output = socket.outputStream
                if (output != null) {
                    try {
                        // 发送附属信息
                        output.write(6.toByteArray())
                        CommandDataHelper.sendServerInfo(getApp(), output, ipInfo)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }
}
