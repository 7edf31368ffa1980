package com.quavitia.tools.file.share.util.log

/**
 * Debug-level log entry, the same as logD.
 */
object AppLog {
    fun d(msg: String) {
        logD(msg)
    }
}
