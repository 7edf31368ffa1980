/*
 * Holds the current audio item: play calls stop, whose body is empty, then stores the given item,
 * null by default.
 */
package com.quavitia.tools.file.share.ui.view

import com.quavitia.tools.file.share.data.TransferData

class AudioHelper {

    companion object

    fun play(audio: TransferData? = null) {
        stop()
        this.audio = audio
    }

    var audio: TransferData? = null
    fun stop() {

    }
}
