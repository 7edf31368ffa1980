/*
 * Carries one parsed datagram: the sender name, source ip and port, status code and msg, plus a
 * verifyIp assigned after construction.
 */
package com.quavitia.tools.file.share.core.udp

/**
 * 对外暴露的 ip 地址和端口，和别的相关信息的类。
 */
@Deprecated("if use it need refactoring,otherwise modify WifiP2pSCmd")
class UdpInfo(
    val name: String,
    val ip: String,
    val port: Int,
    val status: Int,
    val msg: String,
) {

    var verifyIp: String? = null

    /**
     * Only name and ip are compared, so two infos from one sender with different status, port or
     * msg are equal and collapse into one set or map entry.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val aBDeviceInfo = o as UdpInfo
        if (name != aBDeviceInfo.name) return false
        return ip == aBDeviceInfo.ip
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + ip.hashCode()
        return result
    }

    override fun toString(): String {
        return "UdpInfo(name='$name', ip='$ip', port=$port, status=$status, msg='$msg')"
    }

}
