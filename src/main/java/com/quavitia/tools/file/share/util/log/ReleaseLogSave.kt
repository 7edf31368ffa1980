/*
 * Discards every message, so logging stores nothing outside debug builds.
 */
package com.quavitia.tools.file.share.util.log

class ReleaseLogSave : LogSaveInterface {

    override fun save(msg: String) = Unit
}
