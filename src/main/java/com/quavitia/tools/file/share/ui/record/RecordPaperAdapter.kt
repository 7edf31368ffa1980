/*
 * Pages the record screens: a folder page first, then record pages for types 2, 1, 3 and 4. Each
 * factory builds a new fragment whenever the pager asks, and only the current page is resumed.
 */
package com.quavitia.tools.file.share.ui.record

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class RecordPaperAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val data by lazy {
        mutableListOf<() -> Fragment>(
            { FolderRecordFragment.createIt() },
            { RecordFragment.createIt(2) },
            { RecordFragment.createIt(1) },
            { RecordFragment.createIt(3) },
            { RecordFragment.createIt(4) },
        )
    }

    override fun getCount() = data.size

    override fun getItem(position: Int) = data[position]()
}
