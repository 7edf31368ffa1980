/*
 * A LogSaveInterface implementation whose save(msg) body is empty.
 */
package com.quavitia.tools.action.kt.log

class ReleaseLogSave : LogSaveInterface {
    override fun save(msg: String) {
    }
}
