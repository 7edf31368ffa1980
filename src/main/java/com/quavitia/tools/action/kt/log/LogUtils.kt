/*
 * Top-level logging helpers around shared file state: a log switch, a start time and a swappable
 * saver, plus call-stack and elapsed-time helpers that route through logV.
 */
package com.quavitia.tools.action.kt.log

private var LOG = false
private var startTime = System.currentTimeMillis()
/**
 * This is evaluated once, when the file is initialised and LOG is still false, so it starts as
 * ReleaseLogSave; setting isLog later does not replace it.
 */
private var logSaver: LogSaveInterface = if (LOG) DebugLogSave() else ReleaseLogSave()

var logSaveInterface: LogSaveInterface
    get() = logSaver
    set(value) {
        logSaver = value
    }

var time: Long
    get() = startTime
    set(value) {
        startTime = value
    }

var isLog: Boolean
    get() = LOG
    set(value) {
        LOG = value
    }

/**
 * 调用栈输出
 */
fun logMethod() {
    var n = 0
    for (m in Thread.currentThread().stackTrace) {
        // Each frame is checked before n is incremented, so frames four to seven, at indices three
        // to six, reach logV, and the eighth frame returns.
        if (n++ > 6) {
            return
        }
        if (n > 3) {
            logV("logMethod " + m.methodName)
        }
    }
}

/**
 * 输出时间
 */
fun logVTime(newTime: Long? = null) {
    newTime?.let { time = newTime }
    (System.currentTimeMillis() - startTime).toString()
}

fun throwE(str: String) {
    Exception(str).printStackTrace()
}

fun logD(msg: String) {}

fun logV(msg: String) {}
