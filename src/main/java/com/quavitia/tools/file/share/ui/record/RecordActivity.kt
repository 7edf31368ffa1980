/*
 * Shows transfer records on a ViewPager of RecordFragment pages, with one icon tab per page, and
 * offers a selection mode for sending or deleting records. The flag status4select holds that mode.
 * Most methods find the current page by using the pager's currentItem as an index into
 * supportFragmentManager.fragments. Every change to the mode or the selection ends in
 * updateMenuAndBottom. That method invalidates the options menu so onCreateOptionsMenu rebuilds
 * the title, icons and menu items from the current state, and it redraws the bottom send/delete
 * bar. Send and delete work on a snapshot of the current page's selection, taken when the user
 * taps and confirmed in a HintDialog.
 */
package com.quavitia.tools.file.share.ui.record

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.dialog.HintDialog
import com.quavitia.tools.file.share.helper.MediaStoreHelper
import com.quavitia.tools.file.share.helper.requestStorage
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.promotion.kt.createBannerWithApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 接收日志
class RecordActivity : BaseManageActivity() {

    /**
     * True while selection mode is on: the bottom bar shows, and the toolbar shows a cancel icon
     * and a count of selected items. Back, home and both confirmed actions set it to false.
     */
    var status4select :Boolean = false

    /**
     * Built on first use. Its count also sets the pager's offscreen limit in onCreate.
     */
    private val pagerAdapter: RecordPaperAdapter by lazy {
        RecordPaperAdapter(supportFragmentManager)
    }

    /**
     * Lazy, so one listener instance is reused each time updateMenuAndBottom attaches it to both
     * the send icon and the send text.
     */
    private val sendListener: View.OnClickListener by lazy {
        View.OnClickListener {
            onSendClick(this@RecordActivity, it)
        }
    }

    /**
     * Also attached to both the icon and the text, and set to null again while nothing is
     * selected.
     */
    private val deleteListener: View.OnClickListener by lazy {
        View.OnClickListener {
            onDeleteClick(this@RecordActivity, it)
        }
    }

    /**
     * Read fresh on each access, from the current page only. It is an empty array when the pager
     * is missing, when currentItem is past the end of the fragment list (for example index 4 with
     * three fragments), or when that fragment is not a RecordFragment.
     */
    private val selectedData: Array<TransferData>
        get() {
            val pager = findViewById<ViewPager>(R.id.vp_record_sm)
            val s = pager?.currentItem ?: return emptyArray()
            val fs = supportFragmentManager.fragments
            val f = fs.getOrNull(s) as? RecordFragment ?: return emptyArray()
            val list = f.getSelectData()
            return list.toTypedArray()
        }

    /**
     * Returns false on any lookup failure, which leaves the bottom send and delete buttons
     * disabled.
     */
    private fun hasSelectItem(): Boolean {
        val pager = findViewById<ViewPager>(R.id.vp_record_sm)
        val s = pager?.currentItem ?: return false
        val fs = supportFragmentManager.fragments
        val f = fs.getOrNull(s) as? RecordFragment ?: return false
        return f.isHasSelectItem()
    }

    /**
     * Returns false when the lookup fails, so the menu then shows the choose-all item rather than
     * the no-choose item.
     */
    private fun isSelectAll(): Boolean {
        val pager = findViewById<ViewPager>(R.id.vp_record_sm)
        val index = pager?.currentItem ?: return false
        val fs = supportFragmentManager.fragments
        val f = fs.getOrNull(index) as? RecordFragment ?: return false
        return f.isSelectAll()
    }

    /**
     * Selects only the page being shown. Other pages keep their selection state.
     */
    private fun selectAll() {
        val pager = findViewById<ViewPager>(R.id.vp_record_sm)
        val index = pager?.currentItem ?: return
        val fs = supportFragmentManager.fragments
        val f = fs.getOrNull(index) as? RecordFragment ?: return
        return f.selectAll()
    }

    /**
     * Clears every RecordFragment, not just the visible one. Entering selection mode and leaving
     * it through the home button both use this, so no page keeps an old selection.
     */
    private fun unselectAllFragments() {
        val fs: MutableList<Fragment> = supportFragmentManager.fragments
        for (f in fs) {
            if (f is RecordFragment) {
                f.unselectAll()
            }
        }
    }

    /**
     * Used by back, no-choose and both confirmed actions, which affect only the visible page.
     */
    private fun unselectCurrentFragment() {
        val pager = findViewById<ViewPager>(R.id.vp_record_sm)
        val index = pager?.currentItem ?: return
        val fs = supportFragmentManager.fragments
        val f = fs.getOrNull(index) as? RecordFragment ?: return
        f.unselectAll()
    }

    /**
     * Asks every attached RecordFragment to reload. Called after a delete so that every page drops
     * removed records.
     */
    private fun updateFragmentData() {
        val fs: MutableList<Fragment> = supportFragmentManager.fragments
        for (f in fs) {
            if (f is RecordFragment) {
                f.updateData()
            }
        }
    }

    /**
     * The visible fragment gets the back press first, through onBackF. If it does not consume it,
     * the activity leaves selection mode and clears the current page. Only outside selection mode
     * does it close the activity. The size check makes f null when currentItem is past the end of
     * the fragment list.
     */
    override fun onBackPressed() {
        val ps = supportFragmentManager.fragments.size
        val pager = findViewById<ViewPager>(R.id.vp_record_sm)
        val f = if (ps > pager.currentItem) {
            supportFragmentManager.fragments[pager.currentItem]
        } else {
            null
        }
        if (f is RecordFragment && f.onBackF()) {
            return
        } else {
            if (status4select) {
                status4select = false
                updateMenuAndBottom()
                unselectCurrentFragment()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_sm)

        setToolbar(
            R.string.record,
            R.mipmap.ic_back_tb_black_,
            R.color.app_title_text_color
        )
        setWhiteBgAndBlackTextStatusBar()

        val record_ad_t_c = findViewById<LinearLayout>(R.id.record_ad_t_c_sm)
        record_ad_t_c.createBannerWithApplication()

        findViewById<ViewPager>(R.id.vp_record_sm).adapter = pagerAdapter
        // Sets the offscreen limit to the adapter count, so every page stays alive. This lets the
        // loops over supportFragmentManager.fragments reach all pages.
        findViewById<ViewPager>(R.id.vp_record_sm).offscreenPageLimit = pagerAdapter.count
        findViewById<TabLayout>(R.id.tb_record_sm).setupWithViewPager(findViewById<ViewPager>(R.id.vp_record_sm))
        findViewById<TabLayout>(R.id.tb_record_sm).setSelectedTabIndicatorColor(
            ContextCompat.getColor(
                this, R.color.blue_tooth_button_blue
            )
        )

        findViewById<ConstraintLayout>(R.id.cl_record_bottom_sm).setOnClickListener { view ->
            onBottomClick(view)
        }

        // Icons are matched to tabs in order. There are five entries here, and getTabAt returns
        // null for any index without a tab, so that icon is skipped.
        val tabIconArray = intArrayOf(
            R.drawable.tab_icon_ram,
            R.drawable.tab_icon_app,
            R.drawable.tab_icon_video,
            R.drawable.tab_icon_image,
            R.drawable.tab_icon_audio
        )
        var index = 0
        for (resId in tabIconArray) {
            // index++ moves on after this tab, so index - 1 on the next line refers to the same
            // tab.
            findViewById<TabLayout>(R.id.tb_record_sm).getTabAt(index++)?.setCustomView(R.layout.tab_icon_sm_)
            findViewById<TabLayout>(R.id.tb_record_sm).getTabAt(index - 1)?.customView?.findViewById<ImageView>(
                R.id.iv_tab_icon
            )?.setImageResource(resId)
        }

        findViewById<ViewPager>(R.id.vp_record_sm).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Waits until the activity is resumed before refreshing the menu and bottom bar
                // for the new page's selection.
                lifecycleScope.launchWhenResumed {
                    updateMenuAndBottom()
                }
            }

        })
        // status4select starts false, so this first call hides the bottom bar.
        updateMenuAndBottom()
    }

    /**
     * Runs again after each invalidateOptionsMenu, so it must read state and never change it.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_record_nv_sm, menu)
        if (status4select) {
            // The count comes from selectedData, so it covers only the visible page.
            findViewById<Toolbar>(R.id.toolbar).title = "${getString(R.string.total_s_sm, selectedData.size.toString())}"
            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(
                ContextCompat.getDrawable(
                    this@RecordActivity, R.mipmap.ic_cancel_top
                )
            )
            findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
                PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
            )
        } else {
            findViewById<Toolbar>(R.id.toolbar).title = "${getString(R.string.title_receive_record_sm)}"
            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(
                ContextCompat.getDrawable(
                    this@RecordActivity, R.mipmap.ic_back_tb_black_
                )
            )
        }
        // Example: in selection mode with every item selected, edit is hidden, choose-all is
        // hidden, no-choose is shown and both icons are tinted blue. Outside selection mode only
        // edit is shown.
        val editMenuV = !status4select
        menu?.findItem(R.id.toolbar_edit)?.isVisible = editMenuV
        val selectAll = isSelectAll()
        "record_nv isSelectAll = $selectAll, ${status4select && selectAll}".logV()
        val selectAllV = status4select && !selectAll
        menu?.findItem(R.id.toolbar_choose_all)?.isVisible = selectAllV
        val noSelectV = status4select && selectAll
        menu?.findItem(R.id.toolbar_no_choose)?.isVisible = noSelectV
        // Blue when the visible page is fully selected, otherwise black. The same filter goes on
        // both selection icons.
        val toolbar_colorFilter =
            if (selectAll) PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP) else PorterDuffColorFilter(
                Color.BLACK, PorterDuff.Mode.SRC_ATOP
            )
        menu?.findItem(R.id.toolbar_choose_all)?.icon?.setColorFilter(toolbar_colorFilter)
        menu?.findItem(R.id.toolbar_no_choose)?.icon?.setColorFilter(toolbar_colorFilter)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // In selection mode the home (cancel) icon clears every page. Back clears only the
            // current page.
            android.R.id.home -> {
                // 主页
                if (status4select) {
                    status4select = false
                    unselectAllFragments()
                    updateMenuAndBottom()
                    invalidateOptionsMenu()
                } else {
                    onBackPressed()
                }
                true
            }
            R.id.toolbar_edit -> {
                //编辑
                status4select = true
                unselectAllFragments()
                updateMenuAndBottom()
                invalidateOptionsMenu()
                true
            }
            R.id.toolbar_choose_all -> {
                // 全选
                selectAll()
                updateMenuAndBottom()
                invalidateOptionsMenu()
                true
            }
            R.id.toolbar_no_choose -> {
                //全不选
                unselectCurrentFragment()
                updateMenuAndBottom()
                invalidateOptionsMenu()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * SelectHelper.clear() runs on every resume, including the return from the screen that
     * onSendConfirmed opens after queuing items with addWaitInfo.
     */
    override fun onResume() {
        super.onResume()
        SelectHelper.clear()
    }

    /**
     * The bottom bar is shown only in selection mode. Inside the mode, send and delete get
     * listeners and normal icons only when the visible page has a selection. Otherwise their
     * listeners are null, so taps do nothing, and they get the greyed icons and text colour.
     */
    fun updateMenuAndBottom() {
        invalidateOptionsMenu()
        if (status4select) {
            findViewById<ConstraintLayout>(R.id.cl_record_bottom_sm).visibility = View.VISIBLE
            if (hasSelectItem()) {
                findViewById<ImageView>(R.id.iv_send_record_sm).setOnClickListener(sendListener)
                findViewById<ImageView>(R.id.iv_send_record_sm).setImageResource(R.mipmap.ic_send)
                findViewById<TextView>(R.id.tv_send_record_sm).setOnClickListener(sendListener)
                findViewById<TextView>(R.id.tv_send_record_sm).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.text_black_sm
                    )
                )
                findViewById<ImageView>(R.id.iv_delete_record_sm).setOnClickListener(
                    deleteListener
                )
                findViewById<ImageView>(R.id.iv_delete_record_sm).setImageResource(R.mipmap.ic_delete)
                findViewById<TextView>(R.id.tv_delete_record_sm).setOnClickListener(
                    deleteListener
                )
                findViewById<TextView>(R.id.tv_delete_record_sm).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.text_black_sm
                    )
                )
            } else {
                findViewById<ImageView>(R.id.iv_send_record_sm).setOnClickListener(null)
                findViewById<ImageView>(R.id.iv_send_record_sm).setImageResource(R.mipmap.ic_no_send)
                findViewById<TextView>(R.id.tv_send_record_sm).setOnClickListener(null)
                findViewById<TextView>(R.id.tv_send_record_sm).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.text_black_b_sm
                    )
                )
                findViewById<ImageView>(R.id.iv_delete_record_sm).setOnClickListener(
                    null
                )
                findViewById<ImageView>(R.id.iv_delete_record_sm).setImageResource(R.mipmap.ic_no_delete)
                findViewById<TextView>(R.id.tv_delete_record_sm).setOnClickListener(null)
                findViewById<TextView>(R.id.tv_delete_record_sm).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.text_black_b_sm
                    )
                )
            }
        } else {
            findViewById<ConstraintLayout>(R.id.cl_record_bottom_sm).visibility = View.GONE
        }
    }

    private fun onBottomClick(view: View?) {
        // Intentionally empty.
    }

    /**
     * The selection is copied into list once, and the dialog callback uses that copy. There is no
     * empty check, because this listener is attached only while hasSelectItem() is true. The
     * message is a plural string picked by the item count.
     */
    private fun onSendClick(act: RecordActivity, v: View) {
        val list = act.selectedData
        val title = getString(R.string.send_sm)
        val message = resources.getQuantityString(R.plurals.i, list.size, list.size)
        val positiveButton: String = getString(R.string.send_sm)
        val negativeButton = getString(R.string.cancel_sm)
        HintDialog.showHintDialog(
            act,
            title,
            message,
            positiveButton,
            negativeButton,
            { dialog, which ->
                onSendConfirmed(list, act, dialog, which)
            },
        )
    }

    /**
     * The order is: queue the items, leave selection mode, clear the page, redraw. Only then is
     * storage access requested, and the send screen opens in its callback.
     */
    private fun onSendConfirmed(
        selectList: Array<TransferData>, act: RecordActivity, dialog: DialogInterface, which: Int
    ) {
        //send
        SelectHelper.addWaitInfo(*selectList)
        act.status4select = false
        act.unselectCurrentFragment()
        act.updateMenuAndBottom()
        act.requestStorage {
            ShareG.openSendPP(act)
        }
    }

    /**
     * The dialog opens only when at least one item is selected. With an empty selection the tap
     * does nothing.
     */
    private fun onDeleteClick(act: RecordActivity, v: View) {
        val list = act.selectedData
        if (list.isNotEmpty()) {
            val title = getString(R.string.delete_sm)
            val message = resources.getQuantityString(R.plurals.b, list.size, list.size)
            val positiveButton: String = getString(R.string.ok_s_m)
            val negativeButton = getString(R.string.cancel_sm)
            HintDialog.showHintDialog(
                act,
                title,
                message,
                positiveButton,
                negativeButton,
                { dialog, which ->
                    onDeleteConfirmed(act, list, dialog, which)
                },
            )
        }
    }

    /**
     * Runs once the activity is resumed. The page is cleared before the delete, which is fine
     * because selectList was captured earlier. The delete runs on the IO dispatcher. After it, the
     * code is back on the main thread and leaves selection mode, then reloads all fragments so
     * removed records disappear from every tab.
     */
    private fun onDeleteConfirmed(
        act: RecordActivity, selectList: Array<TransferData>, dialog: DialogInterface, which: Int
    ) {
        //delete
        act.lifecycleScope.launchWhenResumed {
            act.unselectCurrentFragment()
            withContext(Dispatchers.IO) {
                MediaStoreHelper.delete(act.applicationContext, *selectList)
            }

            act.status4select = false
            act.updateMenuAndBottom()
            act.updateFragmentData()
        }
    }

    companion object {
        /**
         * Starts the activity with a plain explicit intent from the given Context.
         */
        fun openIt(act: Context) {
            val intent = Intent(act, RecordActivity::class.java)
            act.startActivity(intent)
        }
    }
}
