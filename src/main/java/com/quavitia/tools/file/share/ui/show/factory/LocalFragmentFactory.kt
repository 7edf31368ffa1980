/*
 * Builds a new local-content fragment from an integer page type, each through that fragment
 * class's own newFragment factory. The type constants are private, so callers pass raw integers
 * and get back only a BaseLocalFragment.
 */
package com.quavitia.tools.file.share.ui.show.factory

import com.quavitia.tools.file.share.ui.show.fragment.ApkFragment
import com.quavitia.tools.file.share.ui.show.fragment.BaseLocalFragment
import com.quavitia.tools.file.share.ui.show.fragment.ContactFragment
import com.quavitia.tools.file.share.ui.show.fragment.FolderFragment
import com.quavitia.tools.file.share.ui.show.fragment.GalleryFragment
import com.quavitia.tools.file.share.ui.show.fragment.MusicFragment
import com.quavitia.tools.file.share.ui.show.fragment.RecentFragment
import com.quavitia.tools.file.share.ui.show.fragment.VideoFragment

class LocalFragmentFactory {

    companion object {

        private const val TYPE_RECENT = 0
        private const val TYPE_FOLDER = 1
        private const val TYPE_APK = 2
        private const val TYPE_VIDEO = 3
        private const val TYPE_GALLERY = 4
        private const val TYPE_MUSIC = 5
        private const val TYPE_CONTACT = 6

        /**
         * Any value outside 0 through 6, such as -1 or 7, reaches the else branch and yields a
         * recent-items fragment instead of failing.
         */
        fun createFragment(type: Int): BaseLocalFragment {
            return when (type) {
                TYPE_RECENT -> RecentFragment.newFragment()
                TYPE_FOLDER -> FolderFragment.newFragment()
                TYPE_APK -> ApkFragment.newFragment()
                TYPE_VIDEO -> VideoFragment.newFragment()
                TYPE_GALLERY -> GalleryFragment.newFragment()
                TYPE_MUSIC -> MusicFragment.newFragment()
                TYPE_CONTACT -> ContactFragment.newFragment()
                else -> RecentFragment.newFragment()
            }
        }

    }
}
