/*
 * Inlining means the lambda allocates no object, and with isLog false a call costs one check.
 */
package com.quavitia.tools.action.kt.log

/*
 * The receiver and lambda forms of logV that callers use; each forwards to LogUtils.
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
