/*
 * Holds the two ports shared by client and server, plus pingIps, which probes each address for 500
 * ms on the IO dispatcher and only logs the outcome.
 */
package com.quavitia.tools.file.share.core.connect.hot

import com.quavitia.tools.file.share.util.log.logV
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val MSG_PORT = 11086
const val FILE_PORT = 11087

suspend fun pingIps(ips: Set<String>) = withContext(Dispatchers.IO) {
    ips.forEach { ip ->
        if (InetAddress.getByName(ip).isReachable(500)) {
            logV("ping true $ip")
        } else {
            logV("ping false $ip")
        }
    }
}
