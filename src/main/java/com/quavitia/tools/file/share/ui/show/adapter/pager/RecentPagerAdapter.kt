/*
 * Serves a pager with one page; any position it is asked for gets a new LocalRecentFragment.
 */
package com.quavitia.tools.file.share.ui.show.adapter.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.quavitia.tools.file.share.ui.show.fragment.sub.LocalRecentFragment

class RecentPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return LocalRecentFragment.newFragment()
    }

    override fun getCount(): Int {
        return ADAPTER_COUNT
    }

    companion object {
        /**
         * With a count of 1, position 0 is the only one the pager requests.
         */
        const val ADAPTER_COUNT = 1
    }

}
