package com.quavitia.tools.file.share.util.log

/*
 * The receiver and lambda forms of logV and throwE that callers use; each forwards to LogUtils.
 */

fun String.logV() {
    logV(this)
}

/**
 * The message is built only when logging is on.
 */
inline fun logV(msg: () -> String) {
    if (isLog) {
        logV(msg())
    }
}

fun String.throwE() {
    throwE(this)
}
