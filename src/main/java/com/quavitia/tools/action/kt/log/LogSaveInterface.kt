/*
 * Declares the one save(msg) method shared by DebugLogSave and ReleaseLogSave.
 */
package com.quavitia.tools.action.kt.log

interface LogSaveInterface {
    fun save(msg: String)
}
