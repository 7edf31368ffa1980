/*
 * Serves the two pages of a view pager: position 0 gets a new ApkSubInstalledFragment and position
 * 1 a new ApkSubPackageFragment. The state adapter calls getItem only when it needs a page
 * instance, and only the page on screen is resumed.
 */
package com.quavitia.tools.file.share.ui.show.adapter.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.quavitia.tools.file.share.ui.show.fragment.sub.ApkSubInstalledFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.ApkSubPackageFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.LocalRecentFragment

class ApkPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            INSTALLED_INDEX -> ApkSubInstalledFragment.newFragment()
            INSTALLATION_PACKAGE_INDEX -> ApkSubPackageFragment.newFragment()
            else -> LocalRecentFragment.newFragment()
        }
    }

    override fun getCount(): Int {
        return ADAPTER_COUNT
    }

    /**
     * The index constants are page positions; getCount returns ADAPTER_COUNT, so only positions 0
     * and 1 are requested.
     */
    companion object {
        const val INSTALLED_INDEX = 0
        const val INSTALLATION_PACKAGE_INDEX = 1
        const val ADAPTER_COUNT = 2
    }
}
