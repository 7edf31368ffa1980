/*
 * Top-level logging helpers that pick a saver once: debug builds get a started DebugLogSave, other
 * builds a ReleaseLogSave. Since isLog is a constant false, logE and logV neither print nor save.
 */
package com.quavitia.tools.file.share.util.log

import com.quavitia.tools.file.share.helper.buildDebug

const val isLog = false

var time = System.currentTimeMillis()
var logSaveInterface: LogSaveInterface = if (buildDebug()) DebugLogSave().apply { start() } else ReleaseLogSave()

fun logD(msg: String) {
}

fun logE(msg: String) {
    if (isLog) {
        println("app_e $msg")
        logSaveInterface.save("app_e $msg")
    }
}

fun logV(msg: String) {
    if (isLog) {
        println("app_v $msg")
        logSaveInterface.save("app_v $msg")
    }
}

fun logMethod() {
    if (!buildDebug()) return
    // Logs the method names of frames at indices 3 through 8; the return at index 9 leaves
    // logMethod itself.
    Thread.currentThread().stackTrace.forEachIndexed { index, ste ->
        if (index > 8) return
        if (index > 2) {
            logV("logMethod " + ste.methodName)
        }
    }
}

fun logVTime(start: Long? = null) {
    start?.let {
        time = it
    }
    val millis = System.currentTimeMillis() - time
    millis.toString()
}

fun throwE(str: String) {
    val e = Exception(str)
    e.printStackTrace()
}
