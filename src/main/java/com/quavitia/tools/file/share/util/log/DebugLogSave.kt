/*
 * Queues timestamped log lines and writes them to a file from a background coroutine. save(msg)
 * only enqueues. start() swaps in a fresh queue and launches a loop that waits for storage access,
 * then drains the queue into the append stream held by the lazy save property.
 */
package com.quavitia.tools.file.share.util.log

import android.annotation.SuppressLint
import com.quavitia.tools.file.share.helper.hasStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.fenvaro.android.xmlparser.application.AbstractApplication
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue

class DebugLogSave : LogSaveInterface {

    private var list = ConcurrentLinkedQueue<String>()

    @SuppressLint("SimpleDateFormat")
    private val dataFormat = SimpleDateFormat("yyyy/MM/dd  HH:mm:ss")

    /**
     * Opened on the first write. It creates the file under filesDir if it is missing and opens it
     * for appending, or yields null when filesDir is null, so writes are skipped.
     */
    val save by lazy {
        if (AbstractApplication.getApplication().filesDir != null) {
            if (!File(AbstractApplication.getApplication().filesDir, "123.txt").exists()) {
                File(AbstractApplication.getApplication().filesDir, "123.txt").createNewFile()
            }
            FileOutputStream(File(AbstractApplication.getApplication().filesDir, "123.txt"), true)
        } else {
            null
        }
    }

    override fun save(msg: String) {
        // Each entry is the formatted time, a tab, then the message.
        list.offer(dataFormat.format(Date(System.currentTimeMillis())) + "\t" + msg)
    }

    fun start() {
        // Replacing the queue drops anything saved before start().
        list = ConcurrentLinkedQueue()
        GlobalScope.launch(Dispatchers.IO) {
            // wait until storage permission is granted
            while (!hasStorage(AbstractApplication.getApplication())) {
                delay(128)
            }
            if (!isActive) {
                return@launch
            }
            while (true) {
                if (list.isNotEmpty()) {
                    val msg = list.poll()
                    msg?.let { m ->
                        save?.let {
                            it.write(m.toByteArray())
                        }
                    }
                } else {
                    // When the queue is empty, sleep briefly and poll again.
                    delay(32)
                    continue
                }
                if (!isActive) {
                    return@launch
                }
            }
        }
    }
}
