/*
 * Callbacks for the data connection result; only progress has a default.
 */
package com.quavitia.tools.file.share.service.hot

interface SendConnectInterface {
    /**
     * （初始化）数据传输连接成功
     */
    fun connect()
    fun errorConnect()
    fun progress() {}
}
