/*
 * Hosts a tabbed pager of local file pages with a bottom bar that shows the selection count and
 * offers Selected and Send buttons. Setup starts once the fragment is resumed, after a 100 ms
 * delay. It builds the pager, wires the buttons and starts two 64 ms polling loops: one refreshes
 * the count text from SelectHelper.waitInfoSize, and the other refreshes the view model's selected
 * list when SelectHelper.modeCount changes. A folder content listener runs between onResume and
 * onPause; each change reloads every page and then lazily loads the visible one. The "from"
 * argument decides where Send leads.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.checkSendPermission
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.activity.SendPermissionActivity
import com.quavitia.tools.file.share.ui.show.adapter.pager.LocalPagerAdapter
import com.quavitia.tools.file.share.ui.show.dialog.SelectedListDialog
import com.quavitia.tools.file.share.ui.show.viewModel.LocalViewModel
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.SelectIconView
import com.quavitia.tools.folder.FolderContentListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.fenvaro.android.xmlparser.application.AbstractApplication
import net.fenvaro.android.xmlparser.utils.SystemUtils

class LocalFragment : BaseLocalFragment() {

    companion object {
        var TAG = "LocalFragment"

        /**
         * The "from" value is read back lazily and decides which branch Send takes in handleClick.
         */
        fun newFragment(from: Int): Fragment {
            return LocalFragment().apply {
                arguments = Bundle().apply { putInt("from", from) }
            }
        }

        /**
         * Both bottom-bar buttons route through here, and nothing happens while the fragment has
         * no activity. If from is 1, Send opens ShareG's send flow when checkSendPermission passes
         * and the permission screen otherwise. If from is 2, it opens the transfer screen and
         * finishes the host. Any other value makes Send do nothing.
         */
        private fun handleClick(self: LocalFragment, v: View) {
            self.activity?.run {
                when (v.id) {
                    R.id.tvSelected -> self.showSelectedListDialog()
                    R.id.tvSend -> {
                        if (self.from == 1) {
                            if (checkSendPermission()) {
                                ShareG.openSendPP(this)
                            } else {
                                SendPermissionActivity.startActivity(this)
                            }
                        } else if (self.from == 2) {
                            // The transfer screen opens and the host finishes only when the host
                            // is an AppCompatActivity; otherwise the click does nothing.
                            self.activity?.apply {
                                (this as? AppCompatActivity)?.apply {
                                    TransferActivity.openTransfer4Send(this)
                                    finish()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    init {
        // Stamps the inherited time field at construction, before any lifecycle callback runs.
        time = System.currentTimeMillis()
    }

    private val viewModelLazy = lazy { ViewModelProvider(this).get(LocalViewModel::class.java) }
    /**
     * No argument bundle gives 1, but a bundle without "from" gives Bundle.getInt's default of 0,
     * which matches neither Send branch.
     */
    private val fromLazy = lazy { arguments?.getInt("from") ?: 1 }
    /**
     * Renames the generated JVM getter so it does not clash with the public getFrom() declared
     * below.
     */
    @get:JvmName("fromArgument")
    private val from by fromLazy
    private val viewModel by viewModelLazy
    /**
     * Runs on folder content changes while attached. It first reloads every child page that
     * implements LocalFragmentAction, then calls lazyLoad on the visible leaf only. For example,
     * outer pager index 2 whose page has an inner pager at index 0 gives lazyLoad on that page's
     * child 0. If a page has children but its inner index is unreadable (-1), nothing gets
     * lazyLoad. Indexing assumes fragment list order matches pager positions.
     */
    private val contentAction = { uri: Uri ->
        if (isAdded) {
            logV("LocalFragment ContentObserver notify reLoad $uri")
            // TODO: 不支持刷新单个
            for (itemF in childFragmentManager.fragments) {
                if (itemF is LocalFragmentAction) {
                    itemF.reLoad()
                }
            }
            try {
                val vpIndex = requireView().findViewById<ViewPager>(R.id.viewPager).currentItem
                if (vpIndex >= 0 && vpIndex < childFragmentManager.fragments.size) {
                    // 找到最后一个响应的fragment
                    val pageFragment = childFragmentManager.fragments[vpIndex]
                    var lastValidFragment: Fragment? = pageFragment
                    if (pageFragment.childFragmentManager.fragments.size > 0) {
                        val childIndex = pageFragment.view?.findViewById<ViewPager>(R.id.viewPager)?.currentItem ?: -1
                        if (childIndex >= 0 && childIndex < pageFragment.childFragmentManager.fragments.size) {
                            lastValidFragment =
                                pageFragment.childFragmentManager.fragments[childIndex]
                        } else {
                            lastValidFragment = null
                        }
                    }
                    // 执行最后需要响应的那一次刷新
                    if (lastValidFragment is LocalFragmentAction) {
                        lastValidFragment.lazyLoad()
                    }
                }
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
        }
    }
    /**
     * Created on first use in onResume with the application context as the listener's context.
     */
    private val contentListenerLazy = lazy {
        FolderContentListener(
            AbstractApplication.getApplication(),
            contentAction
        )
    }
    private val contentListener by contentListenerLazy
    fun getFrom() = from

    override fun getLayoutId(): Int = R.layout.fragment_local
    var isLoading = false

    /**
     * The cast assumes every child fragment is a BaseLocalFragment and that the list index equals
     * the page position.
     */
    private fun setupPageSelectListener() {
        addOnPageSelectListener {
            childFragmentManager.fragments[it].run {
                (this as BaseLocalFragment).lazyLoad()
            }
        }
    }

    fun notifySelectedInfo() {
        viewModel.notifySelectedNum()
        viewModel.notifySelectedSize()
        viewModel.notifySelectedList()
    }

    /**
     * Clears the flag in case the delayed setup coroutine was cancelled before it could reset it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        isLoading = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                (activity as LocalActivity).onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The listener is active only between onResume and onPause, so changes made while paused
        // trigger no reload.
        contentListener.stopListener()
    }

    override fun onResume() {
        super.onResume()
        // Re-syncs the selection on resume, since SelectHelper's shared state may have changed
        // while paused.
        notifySelectedInfo()
        viewModel.refreshSelectedList()
        contentListener.startListener()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbar(R.string.title_select_sm, R.mipmap.ic_back_tb_black_,R.color.app_title_text_color)
        // Suspends until resumed, waits 100 ms, then skips setup if the fragment was detached
        // meanwhile. The progress bar is hidden only when setup completes without an exception.
        lifecycleScope.launchWhenResumed {
            try {
                isLoading = true
                delay(100)
                if (!isActive || !isAdded) return@launchWhenResumed
                setWidget()
                setWidgetListener()
                requireView().findViewById<View>(R.id.progress_bar_local).visibility = View.GONE
                logVTime("launchWhenCreated after")
                isLoading = false
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
        }
    }

    fun prepareAnimation(isSelectItem: Boolean, icon: SelectIconView?, tag: Any?) {
        // The animation needs both an icon and a tag, but the counts are refreshed either way.
        if (icon != null && tag != null) {
            playSelectAnimation(isSelectItem, icon, tag)
        }
        notifySelectedInfo()
    }

    fun removeSelectListener(observer: Observer<MutableList<TransferData>>) {
        viewModel.selectedList.removeObserver(observer)
    }

    fun setLocalFragmentSelectListener(observer: Observer<MutableList<TransferData>>) {
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed;
        // removeSelectListener allows earlier removal.
        viewModel.selectedList.observe(viewLifecycleOwner, observer)
    }

    private fun updateSelectedText() {
        val selectedNum = SelectHelper.waitInfoSize
        val tvSelected = requireView().findViewById<TextView>(R.id.tvSelected)
        val tvSend = requireView().findViewById<TextView>(R.id.tvSend)
        // For example, waitInfoSize 3 shows the label followed by "(3)" and enables both buttons;
        // 0 disables both.
        tvSelected.text = "${resources.getString(R.string.selected_sm)}($selectedNum)"
        tvSelected.isEnabled = selectedNum != 0
        tvSend.isEnabled = selectedNum != 0
    }

    private fun showSelectedListDialog() {
        // Shown on the child fragment manager only while a context exists.
        context?.let { SelectedListDialog().show(childFragmentManager.beginTransaction(), "LocalSelectedListDialog") }
    }

    private fun playSelectAnimation(
        isSelectItem: Boolean,
        icon: SelectIconView,
        tag: Any
    ) {
        if (isSelectItem)
            // The icon flies toward x = one sixth of the screen width and y = the bottom bar's top
            // edge; deselection plays nothing.
            icon.startSelectAnimation(requireView().findViewById<ViewGroup>(R.id.root), tag, intArrayOf(SystemUtils.SCREEN_WIDTH / 6, requireView().findViewById<View>(R.id.bottomBar).top))
    }

    /**
     * Last seen SelectHelper.modeCount, used to detect selection changes made elsewhere.
     */
    private var modCount = 0
    /**
     * Both loops pause whenever the fragment leaves the resumed state and resume with it. Each
     * pass waits 64 ms, so the count text and list lag behind changes by up to that long.
     */
    private fun startPolling() {
        lifecycleScope.launchWhenResumed {
            while (isActive) {
                updateSelectedText()
                delay(64)
            }
        }
        // Snapshotting before the loop starts keeps the first pass from refreshing the list
        // needlessly.
        modCount = SelectHelper.modeCount
        lifecycleScope.launchWhenResumed {
            while (isActive) {
                val selectModeCount = SelectHelper.modeCount
                if (selectModeCount != modCount) {
                    viewModel.refreshSelectedList()
                    modCount = selectModeCount
                    logV("startIt() newModC = $modCount, myModCount = $modCount")
                }
                delay(64)
            }
        }
    }

    private fun setWidget() {
        // Pages live in childFragmentManager, which the index lookups in contentAction and the
        // page listener rely on.
        setViewPager(LocalPagerAdapter(childFragmentManager))
        setTabLayoutIcon(viewModel.tabIcon, false)
        viewModel.notifySelectedNum()
    }

    private fun setWidgetListener() {
        setupPageSelectListener()
        startPolling()
        // One listener serves both buttons and routes by view id.
        val l = View.OnClickListener { handleClick(this@LocalFragment, it) }
        requireView().findViewById<TextView>(R.id.tvSelected).setOnClickListener(l)
        requireView().findViewById<TextView>(R.id.tvSend).setOnClickListener(l)
    }
}
