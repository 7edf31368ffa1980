/*
 * Empty default bodies let an implementer override only the callbacks it needs.
 */
package com.quavitia.tools.file.share.service.hot

import com.quavitia.tools.file.share.core.BtInfo
import com.quavitia.tools.file.share.core.IpInfo

abstract class SendCmdInterface {
    /**
     * BtInfo 服务器热点地址
     * IpInfo 传文件服务器地址
     */
    open fun devInfo(info: Pair<BtInfo, IpInfo>) {}

    /**
     * 断开连接
     */
    open fun disConnect(mac: String) {}

    /**
     * 已连接
     */
    open fun startConnect() {}
}
