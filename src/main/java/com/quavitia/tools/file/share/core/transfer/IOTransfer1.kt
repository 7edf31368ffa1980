/*
 * Exposes a TCP message socket's streams as the receive and send message channels of Transfer1,
 * fetched on each access.
 */
package com.quavitia.tools.file.share.core.transfer

import java.io.OutputStream
import java.net.Socket

class IOTransfer1(val msg: Socket, file: Socket) : Transfer1() {

    override val msgReceive: Any get() {
        return msg.getInputStream()
    }
    override val msgSend: OutputStream get() {
        return msg.getOutputStream()
    }
}
