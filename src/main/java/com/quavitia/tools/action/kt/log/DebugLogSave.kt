/*
 * Implements LogSaveInterface with a concurrent string queue and a date formatter; triggerSave
 * reads the save property, which forces saveLazy, so that block runs at most once.
 */
package com.quavitia.tools.action.kt.log

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentLinkedQueue

class DebugLogSave : LogSaveInterface {
    private val queue: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd  HH:mm:ss")
    private val saveLazy = lazy {

    }
    private fun triggerSave(msg: String) {
        save
    }
    
    val save: Unit get() = saveLazy.value
    
    override fun save(msg: String) {
    }
}
