/*
 * Scan callback: foundDev is called for each discovered item of type K, and onComplete signals the
 * end.
 */
package com.quavitia.tools.file.share.core.cmd

interface BtFoundListener<K> {
    abstract fun foundDev(dev: K)

    abstract fun onComplete()
}
