/*
 * Builds and parses small JSON datagrams for local-network discovery and connection handshakes.
 * Each create method puts a status code, a msg and the sender name into a JSON object, encodes it
 * to bytes and wraps it in a DatagramPacket for a fixed port. The target address is typically the
 * broadcast address computed by getBroadcastAddress. On receipt, dealRequest turns a packet back
 * into a UdpInfo and drops packets sent from this device; isSend checks the verifyIp field against
 * the same cached list of local addresses. The three message templates are shared objects that
 * every call mutates.
 */
package com.quavitia.tools.file.share.core.udp

import android.content.Context
import android.net.wifi.WifiManager
import com.quavitia.tools.file.share.helper.toIp
import com.quavitia.tools.file.share.util.log.logV
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException

/**
 * 封装获取ip，端口，状态。以及用户信息（名称）
 */
@Deprecated("if use it need refactoring,otherwise modify WifiP2pSCmd")
object UdpHelper {

    //心跳包(UDP)相关
    const val UDP_PORT = 10003
    const val HBP_PORT_R = 10001
    const val HBP_PORT_S = 10002
    private const val DEFAULT_STATUS = -1
    const val HBP_TYPE_ = 101 // 心跳包 status
    const val BACK_STATUS_ = 102// 反向连接 statue
    const val CONNECT_REQUEST_STATUS = 103 // 请求链接web的status
    const val CONNECT_SURE_STATUS = 104// 请求链接web成功确定的status
    const val FILE_L_RECEIVE_STATUS = 202// 请求接收文件的 status
    const val FILE_L_SURE_RECEIVE_STATUS = 203// 同意接收文件的 status

    //自身data
    private val localIps by lazy { getLocalAllIP() } //本地ip
    /**
     * Reused template: each createHbp call overwrites its "name" key, so the serialized text
     * carries only the latest name.
     */
    private val HBP_MESSAGE = JSONObject().apply {
        put("status", HBP_TYPE_)
        put("msg", "")
    }// 初始化
    private val BACK_MESSAGE = JSONObject().apply {
        put("status", BACK_STATUS_)
        put("msg", "")
    }// 初始化
    private val CONNECT_REQUEST_MESSAGE = JSONObject().apply {
        put("status", CONNECT_REQUEST_STATUS)
        put("msg", "")
    } // 初始化 请求连接

    /**
     * 生成 HBP包，isRece 为 true 时发往 HBP_PORT_S，否则发往 HBP_PORT_R
     */
    fun createHbp(name: String, address: InetAddress, isRece: Boolean): DatagramPacket {
        // isRece true sends to 10002, otherwise to 10001.
        var receiverPort = HBP_PORT_R
        if (isRece) {
            receiverPort = HBP_PORT_S
        }

        // put replaces any earlier name, so the object always holds exactly the keys status, msg
        // and name.
        HBP_MESSAGE.put("name", name)
        val hbp = HBP_MESSAGE.toString()
        val data = hbp.toByteArray()
        return DatagramPacket(data, data.size, address, receiverPort)
    }

    /**
     * 创建back包
     */
    fun createBack(name: String, address: InetAddress): DatagramPacket {
        BACK_MESSAGE.put("name", name)
        val back = BACK_MESSAGE.toString()
        val data = back.toByteArray()
        return DatagramPacket(data, data.size, address, UDP_PORT)
    }

    /**
     * 请求连接 UDP 广播
     */
    fun createConnectRequest(name: String, address: InetAddress): DatagramPacket {
        CONNECT_REQUEST_MESSAGE.put("name", name)
        val back = CONNECT_REQUEST_MESSAGE.toString()
        val data = back.toByteArray()
        return DatagramPacket(data, data.size, address, UDP_PORT)
    }

    /**
     * 确定连接 UDP 广播
     */
    fun createConnectSure(ip: String, name: String, address: InetAddress): DatagramPacket {
        // Built fresh on each call because msg carries a caller-supplied ip, unlike the shared
        // templates above.
        val json = JSONObject()
        json.put("status", CONNECT_SURE_STATUS)
        json.put("msg", ip)
        json.put("name", name)
        val back = json.toString()
        val data = back.toByteArray()
        return DatagramPacket(data, data.size, address, UDP_PORT)
    }

    /**
     * Android传输文件请求 UDP 广播
     */
    fun createReceiveRequest(ip: String, name: String, address: InetAddress): DatagramPacket {
        val json = JSONObject()
        json.put("status", FILE_L_RECEIVE_STATUS)
        json.put("msg", ip)
        json.put("name", name)
        val back = json.toString()
        val data = back.toByteArray()
        return DatagramPacket(data, data.size, address, UDP_PORT)
    }

    /**
     * Android传输文件 同意接收 UDP 广播
     */
    fun createReceiveAccept(ip: String, name: String, address: InetAddress): DatagramPacket {
        val json = JSONObject()
        json.put("status", FILE_L_SURE_RECEIVE_STATUS)
        json.put("msg", ip)
        json.put("name", name)
        val back = json.toString()
        val data = back.toByteArray()
        return DatagramPacket(data, data.size, address, UDP_PORT)
    }

    /**
     *  获取广播
     */
    fun getBroadcastAddress(context: Context): InetAddress {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // If the Wi-Fi manager returns no DHCP info, the limited broadcast address is used
        // instead.
        val dhcp = wifiManager.dhcpInfo ?: return InetAddress.getByName("255.255.255.255")
        logV("getBroadcastAddress  dhc.ipAddress = ${toIp(dhcp.ipAddress)}")
        logV("getBroadcastAddress  netmask = ${toIp(dhcp.netmask)}")
        val broadcast = dhcp.ipAddress and dhcp.netmask or dhcp.netmask.inv()
        logV("getBroadcastAddress  broadcast = ${toIp(broadcast)}")
        // Byte k comes from bits 8k to 8k+7, so the lowest byte of the int becomes the first octet
        // of the address.
        val quads = ByteArray(4)
        for (k in 0..3)
            quads[k] = (broadcast shr k * 8 and 0xFF).toByte()
        return InetAddress.getByAddress(quads)
    }


    private fun parseJson(msg: String): JSONObject = JSONObject(msg)

    /**
     * 处理推送的请求，将json字符串解析为 UdpInfo 对象
     */
    fun dealRequest(receivePacket: DatagramPacket): UdpInfo? {
        try {
            // If the source is one of this device's own IPv4 addresses, such as its own broadcast
            // received back, the method returns null.
            if (receivePacket.address != null &&
                !localIps.contains(receivePacket.address.hostAddress)
            ) {
                val data = receivePacket.data
                // Any JSON parse error is caught below and turned into a null result instead of
                // propagating.
                val value = parseJson(String(data))
                // Missing fields fall back to defaults: name "Unknown", status -1 and an empty
                // msg.
                val name = value.optString("name", "Unknown")
                val ip = receivePacket.address.hostAddress
                val port = receivePacket.port
                val status = value.optInt("status", DEFAULT_STATUS)
                val msg = value.optString("msg", "")
                // 创建UdpInfo对象
                val udpInfo = UdpInfo(name, ip, port, status, msg)
                // verifyIp is read from the payload rather than the socket, so isSend can compare
                // it with the local addresses.
                udpInfo.verifyIp = value.optString("verifyIp", "")
                return udpInfo
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }


    /**
     * Walks every network interface and collects the text form of each non-loopback IPv4 address;
     * IPv6 addresses are skipped. On a SocketException it returns whatever was gathered before the
     * failure, possibly an empty list.
     */
    fun getLocalAllIP(): ArrayList<String> {
        val allIp = ArrayList<String>()
        try {
            val networkInfo = NetworkInterface.getNetworkInterfaces()
            while (networkInfo.hasMoreElements()) {
                val inetAddresses = networkInfo.nextElement().getInetAddresses()
                while (inetAddresses.hasMoreElements()) {
                    val inetAddress = inetAddresses.nextElement()
                    if (!inetAddress.isLoopbackAddress && (inetAddress is Inet4Address)) {
                        allIp.add(inetAddress.hostAddress)
                    }
                }
            }
        } catch (er: SocketException) {
            er.printStackTrace()
        }

        return allIp
    }

    /**
     * 判断收到的包的 verifyIp 是否是自己的本地ip
     */
    fun isSend(info: UdpInfo): Boolean {
        // Scans the whole list without stopping early and returns true if any local address equals
        // verifyIp.
        var s = false
        for (s1 in localIps) {
            if (s1 == info.verifyIp) {
                s = true
            }
        }
        return s
    }


}
