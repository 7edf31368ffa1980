/*
 * Reports whether the host RecordActivity is in selection mode, and false for any other host.
 */
package com.quavitia.tools.file.share.ui.record

class RecordFragmentSelectStatus(private val fragment: RecordFragment) : (() -> Boolean) {
    override fun invoke(): Boolean {
        return fragment.activity
            ?.let { it as? RecordActivity }
            ?.status4select ?: false
    }
}
