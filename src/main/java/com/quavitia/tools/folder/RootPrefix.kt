package com.quavitia.tools.folder

import java.util.concurrent.ConcurrentHashMap

object RootPrefix {
    val rootPrefix: ConcurrentHashMap<String, Unit> = ConcurrentHashMap()

    // Records the part of data in front of relationPath + displayName,
    // unless it is empty or made only of '/'
    fun add(relationPath: String, data: String, displayName: String) {
        // Stops the substring below from getting a negative end index.
        if (relationPath.length + displayName.length > data.length) {
            return
        }
        // data "/storage/emulated/0/DCIM/a.jpg", relationPath "DCIM/" and displayName "a.jpg" give
        // "/storage/emulated/0/".
        val prefix = data.substring(0, data.length - (relationPath.length + displayName.length))
        if (prefix.isNotEmpty()) {
            if (!prefix.all { it == '/' }) {
                rootPrefix[prefix] = Unit
            }
        }
    }
}
