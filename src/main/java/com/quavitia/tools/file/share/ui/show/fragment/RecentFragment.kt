/*
 * Shows transfer records as category nodes in a grid list. Setup only runs when the host is a
 * LocalActivity with storage available. In that case it adds an item decoration that trims icon
 * and checkbox margins, then registers observer with RecordHelper. onDestroyView removes the
 * observer again. Each list the observer receives is filtered down to records holding at least one
 * item. The result is converted by NodeLoader.categoryRecord and pushed to adapterDataS.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.RecordWithAll
import com.quavitia.tools.file.share.data.room.RecordHelper
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.fragment.sub.NodeSubFragment

class RecentFragment : NodeSubFragment() {

    /**
     * Keeps a record if any of its seven item lists is non-empty; for example, a record with only
     * one image stays, while one with no contacts, media, apks, folders or files is dropped.
     */
    private fun onRecordsChanged(records: List<RecordWithAll>) {
        val recordData = ArrayList<RecordWithAll>().apply {
            records.forEach { record ->
                if (record.contacts.isNotEmpty() || record.video.isNotEmpty() || record.audio.isNotEmpty() ||
                    record.apk.isNotEmpty() || record.image.isNotEmpty() || record.folder.isNotEmpty() || record.files.isNotEmpty()
                ) add(record)
            }
        }
        // When the fragment is detached, activity is null and the update is silently skipped.
        activity?.application?.let {
            adapterDataS.onChanged(NodeLoader.categoryRecord(it, recordData))
        }
    }

    /**
     * Lazy, so addObserver and removeObserver get the same Observer instance; a new lambda on each
     * call could not be matched for removal.
     */
    val observer: Observer<List<RecordWithAll>> by lazy { Observer { list: List<RecordWithAll> -> onRecordsChanged(list) } }

    /**
     * Unregisters through the same application-based RecordHelper instance used for registration
     * in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? LocalActivity)?.application?.let {
            RecordHelper.getInstance(it).removeObserver(observer)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity.let {
            if (it is LocalActivity && it.hasStorage()) {
                // Read without using the value, so any setup done by its getter runs before the
                // decoration and observer are attached.
                nodeAdapter
                this.view!!.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
                    object : RecyclerView.ItemDecoration() {
                        // outRect is never set, so no spacing is added; the hook only adjusts
                        // child margins for each laid-out item.
                        override fun getItemOffsets(
                            outRect: Rect,
                            view: View,
                            parent: RecyclerView,
                            state: RecyclerView.State
                        ) {
                            // Only grid layouts are handled; with any other layout manager no
                            // margin changes.
                            val layoutManager =
                                parent.layoutManager as? GridLayoutManager ?: return
                            val position = parent.getChildAdapterPosition(view)
                            val spanSizeLookup: GridLayoutManager.SpanSizeLookup =
                                layoutManager.spanSizeLookup
                            // 跨度为20表示UI展示为singleLine Item
                            if (spanSizeLookup.getSpanSize(position) == 20) {
                                // Only single-line rows lose the icon's start margin; items with
                                // other span sizes keep it.
                                view.findViewById<View>(R.id.ivIcon)?.let { icon ->
                                    val lp = icon.layoutParams
                                    if (lp is ViewGroup.MarginLayoutParams) {
                                        lp.marginStart = 0
                                    }
                                    // Reassigning layoutParams makes the view request a new layout
                                    // with the changed margin.
                                    icon.layoutParams = lp
                                }
                            }
                            (view as? RelativeLayout)?.findViewById<View>(R.id.iv_choose_item_sub_)?.let { choose ->
                                val lp = choose.layoutParams
                                // Unlike the icon, the choose indicator's end margin is cleared
                                // for every RelativeLayout item, whatever its span size.
                                if (lp is ViewGroup.MarginLayoutParams) {
                                    lp.marginEnd = 0
                                }
                                choose.layoutParams = lp
                            }
                        }
                    })
                // With no storage, registration is skipped, so onRecordsChanged never runs and the
                // list stays empty.
                it.application?.let {
                    RecordHelper.getInstance(it).addObserver(observer)
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.fragment_sub_common_recycler_record_view

    companion object{
        fun newFragment() = RecentFragment()
    }
}
