/*
 * Destination for log messages; implementations may store or discard them.
 */
package com.quavitia.tools.file.share.util.log

interface LogSaveInterface {
    fun save(msg: String)
}
