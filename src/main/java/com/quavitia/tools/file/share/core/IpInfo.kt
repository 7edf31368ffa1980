/*
 * Holds a peer's IP address, message and file ports, ssid and prePwd; toJson writes only ssid and
 * prePwd into a JSON object string.
 */
package com.quavitia.tools.file.share.core

import org.json.JSONObject

class IpInfo constructor(
    var ip: String,
    var msgPort: Int,
    var filePort: Int,
    val ssid: String,
    val prePwd: String,
) {
    val gateway: Int = 0
    val netmask: Int = 0
    var serverIp6 = ""
    fun toJson(): String {
        return JSONObject().apply {
            put("ssid", ssid)
            put("prePwd", prePwd)
        }.toString()
    }
}
