/*
 * Shows the device's contacts as a list grouped under first-character section headers, with a side
 * letter bar for jumping between sections. Loading starts when the fragment resumes with contacts
 * permission: lazyLoad hides the permission prompt and calls requestContactsPermission, which runs
 * dealData at most once per load cycle through the isLoad flag. dealData builds header and contact
 * nodes on the IO dispatcher, records each header's adapter position in letterIndex and hands the
 * tree to adapterDataS. While resumed with permission, a ContentObserver flags contact data
 * changes so that another load follows. The scroll listener and the side bar keep the highlighted
 * letter in step with the list.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.action.kt.action.hasContacts
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.px
import com.quavitia.tools.file.share.helper.requestContacts
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryTypeNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.fragment.sub.NodeSubFragment
import com.quavitia.tools.file.share.ui.show.loader.contact.ContactLoader
import com.quavitia.tools.file.share.util.FirstCharUtil
import com.quavitia.tools.file.share.weight.WaveSideBar
import kotlinx.coroutines.withContext
import java.util.TreeMap
import kotlin.math.min

class ContactFragment : NodeSubFragment() {

    companion object {
        fun newFragment(): ContactFragment {
            return ContactFragment()
        }
    }

    /**
     * Set by the observer when contact data changes; dealData checks it after publishing, so a
     * change seen during or after a load is followed by a fresh load.
     */
    var isReLoad = false

    /**
     * Becomes true when a load is launched and stays true after it finishes, so later resumes do
     * not reload until the observer clears it.
     */
    var isLoad = false

    /**
     * Runs on the main looper, so both flags are only written on the main thread; only change URIs
     * under ContactsContract.Data.CONTENT_URI reset them.
     */
    val content: ContentObserver by lazy {
        object : ContentObserver(
            Handler(Looper.getMainLooper())
        ) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                if (uri != null) {
                    if (uri.toString()
                            .startsWith(ContactsContract.Data.CONTENT_URI.toString())
                    ) {
                        isReLoad = true
                        isLoad = false
                    }
                }
            }
        }
    }

    // Section title -> adapter position of that section's first entry
    private val letterIndex = TreeMap<String, Int>()


    override fun getLayoutId(): Int = R.layout.fragment_contact_recycler_view


    /**
     * 加载联系人数据
     */
    private suspend fun dealData() {
        val d = withContext(CoroutinesHelper.IO) {
            val mutableListOf = ContactLoader.loadContactList()
            // Grouping below is a single pass that starts a new header whenever the key changes,
            // so sorting by the same key is what keeps each letter in one section.
            mutableListOf.sortWith { a, b -> firstCharOf(a).compareTo(firstCharOf(b)) }
            val list = arrayListOf<BaseNode>()
            // Only a placeholder: c is null on the first contact, so a real header replaces it
            // before any child is added, and "#" is never put in the list.
            var firstNode = ContactTypeNode("#")
            var c: Char? = null
            mutableListOf.forEach {
                val cc = firstCharOf(it)
                if (c == null || c != cc) {
                    c = cc
                    firstNode = ContactTypeNode(cc.toString())
                    list.add(firstNode)
                }
                firstNode.childNode.add(DataNode(it, NodeLoader.ITEM_Contact_NODE))
            }
            list
        }

        // Position 0 is the parent category node placed in front of the sections, so the first
        // header sits at 1 and each section takes its header plus its children. Example: A with 2
        // contacts and B with 3 give A→1, B→4, and startIndex ends at 8.
        var startIndex = 1
        d.forEach {
            if (it is ContactTypeNode) {
                letterIndex[it.title] = startIndex
                startIndex += 1 + it.childNode.size
            }
        }
        // The last section is remapped to the position past all sections (B→8 in the example); the
        // side bar clamps this to the last adapter item, so choosing it scrolls to the end.
        letterIndex.lastEntry()?.let {
            letterIndex[it.key] = startIndex
        }
        if (d.isEmpty()) {
            adapterDataS.onChanged(d)
        } else {
            val parent = CategoryTypeNode(
                getString(R.string.contacts_sm),
                false,
                px(24f),
            )
            // All positions minus the parent and the headers leaves the contact count: 8 − 1 − 2 =
            // 5.
            parent.tempCount = startIndex - 1 - d.size
            parent.childNode.addAll(d)
            adapterDataS.onChanged(mutableListOf(parent, ContactTypeNode("")))
        }

        // The reload goes through lazyLoad, so it again waits for the resumed state and the
        // permission check.
        if (isReLoad) {
            isReLoad = false
            lazyLoad()
        }
    } // dealData


    override fun lazyLoad() {
        super.lazyLoad()
        // With permission, loading goes through requestContactsPermission so the isLoad guard
        // applies; without it, the prompt stays visible and btn_apply asks again.
        lifecycleScope.launchWhenResumed {
            if (context?.hasContacts() == true) {
                requireView().findViewById<ConstraintLayout>(R.id.layout_permission).visibility =
                    View.GONE
                requestContactsPermission()
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.layout_permission).visibility =
                    View.VISIBLE
            }
        }
    }


    /**
     * Unregisters under the same permission check onResume used to register.
     */
    override fun onPause() {
        super.onPause()
        val at = activity ?: return
        if (at.hasContacts()) {
            at.contentResolver.unregisterContentObserver(content)
        }
    }

    override fun onResume() {
        super.onResume()

        val at = activity ?: return
        if (at.hasContacts()) {
            // Runs on every resume, but isLoad keeps it from reloading unless the observer cleared
            // it.
            lazyLoad()
            at.contentResolver.registerContentObserver(
                ContactsContract.Data.CONTENT_URI,
                true, content
            )
        }
    }

    private fun firstCharOf(info: ContactInfo): Char {
        return FirstCharUtil.first(info.displayName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // 获取当前屏幕展示的第一个条目的数据进行显示
                    val gridLayoutManager =
                        recyclerView.layoutManager as? GridLayoutManager ?: return
                    // Returns -1 when no item is fully visible; getOrNull then yields null and the
                    // listener exits.
                    val index = gridLayoutManager.findFirstCompletelyVisibleItemPosition()
                    val nodeData = nodeAdapter.data.getOrNull(index) ?: return
                    if (nodeData is DataNode && nodeData.data is ContactInfo) {
                        val contact = nodeData.data as ContactInfo
                        requireView().findViewById<WaveSideBar>(R.id.wsb_contact_sf_)
                            .setCurrentStr(firstCharOf(contact).toString())
                    } else if (nodeData is ContactTypeNode) {
                        requireView().findViewById<WaveSideBar>(R.id.wsb_contact_sf_)
                            .setCurrentStr(nodeData.title)
                    }
                }
            })
        requireView().findViewById<Button>(R.id.btn_apply)
            .setOnClickListener {
                requestContactsPermission()
            }
        requireView().findViewById<WaveSideBar>(R.id.wsb_contact_sf_)
            .setOnSelectIndexItemListener { visible, index ->
                if (index == null) return@setOnSelectIndexItemListener
                requireView().findViewById<Button>(R.id.btn_contact_s_sm).run {
                    visibility = if (visible) View.VISIBLE else View.GONE
                    text = index
                }
                // floorEntry takes the greatest section title not after the touched letter, so a
                // letter without contacts lands on the previous section; with sections A, B and D,
                // touching C goes to B, and a letter before every title does nothing.
                val entry = letterIndex.floorEntry(index) ?: return@setOnSelectIndexItemListener
                requireView().findViewById<WaveSideBar>(R.id.wsb_contact_sf_)
                    .setCurrentStr(entry.key)
                val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                val lf = rv?.layoutManager ?: return@setOnSelectIndexItemListener
                val fp = if (lf is GridLayoutManager) {
                    lf.findFirstCompletelyVisibleItemPosition()
                } else {
                    // TODO 不处理
                    return@setOnSelectIndexItemListener
                }
                // The target is clamped to the last adapter index; if the list already shows it or
                // something below it, the move is upward and scrollToPosition puts the target at
                // the top edge.
                if (fp >= min(entry.value ?: 0, nodeAdapter.data.size - 1)) {
                    // 表示向上移动
                    lf.scrollToPosition(
                        min(
                            entry.value ?: 0,
                            nodeAdapter.data.size - 1
                        )
                    )
                } else {
                    // Moving down, scrollToPosition stops once the target just appears at the
                    // bottom, so aiming seven positions further raises the section higher on
                    // screen.
                    lf.scrollToPosition(
                        min(
                            (entry.value ?: 0) + 7,
                            nodeAdapter.data.size - 1
                        )
                    )
                } // fp
            }
    }

    /**
     * 请求联系人权限
     */
    fun requestContactsPermission() {
        requestContacts {
            // Check and set happen on the main thread before the coroutine starts, so repeated
            // taps or resumes start only one load.
            if (!isLoad) {
                isLoad = true
                lifecycleScope.launchWhenStarted {
                    setProgressBar(true)
                    dealData()
                }
            }
        }
    }

}
