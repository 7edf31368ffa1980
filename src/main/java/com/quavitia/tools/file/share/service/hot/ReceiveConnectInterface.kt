/*
 * Callbacks for receive connection steps; only connect is required.
 */
package com.quavitia.tools.file.share.service.hot

import com.quavitia.tools.file.share.core.IpInfo

interface ReceiveConnectInterface {
    fun portHas(connectInfo: IpInfo) {}
    fun connect()
    fun progress() {}
}
