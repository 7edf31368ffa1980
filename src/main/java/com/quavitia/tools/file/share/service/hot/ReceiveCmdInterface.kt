/*
 * Callbacks for command events on the receiving side.
 */
package com.quavitia.tools.file.share.service.hot

interface ReceiveCmdInterface {
    fun disConnect(mac: String)
    fun clientStartConnect()
}
