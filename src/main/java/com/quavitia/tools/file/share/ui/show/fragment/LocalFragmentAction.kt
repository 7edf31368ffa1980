/*
 * Child pages implement this so LocalFragment can reload or lazily load them.
 */
package com.quavitia.tools.file.share.ui.show.fragment

interface LocalFragmentAction {

    fun lazyLoad()

    fun reLoad()
}
