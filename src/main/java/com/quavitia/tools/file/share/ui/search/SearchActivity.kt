/*
 * Hosts a search screen: a text box whose every change is sent to a SearchFragment as a forced
 * search, plus a bottom bar with a selected count and a send button. While the activity is
 * resumed, two coroutines poll SelectHelper every 64 ms. One refreshes the count and the button
 * states. The other asks the fragment to redraw when modeCount changes. The text listener is
 * attached in onResume and removed in onPause, so typing only searches while the screen is in the
 * foreground, and the "from" extra passed to openIt decides where send leads.
 */
package com.quavitia.tools.file.share.ui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.show.dialog.SelectedListDialog
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.promotion.kt.createBannerWithApplication
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class SearchActivity : BaseManageActivity() {

    /**
     * Reuses the fragment that the fragment manager restored under the "SearchFragment" tag after
     * recreation, so the instance that is shown and the one that receives searches are the same; a
     * new one is made only when none exists.
     */
    private val searchFragment by lazy {
        supportFragmentManager.findFragmentByTag("SearchFragment") as? SearchFragment ?: SearchFragment.newFragment()
    }
    /**
     * Is 1 when the extra is absent, and null if there is no intent; only the values 1 and 2 give
     * tvSend an action.
     */
    private val from by lazy {
        intent?.getIntExtra("from", 1)
    }
    private var lastModeCount = 0

    companion object {
        fun openIt(ctx: Context, from: Int) {
            val i = Intent(ctx, SearchActivity::class.java)
            i.putExtra("from", from)
            ctx.startActivity(i)
        }

        /**
         * Clearing the text fires the watcher while it is attached, which runs a forced search
         * with an empty string and hides the clear button.
         */
        private fun clearSearch(activity: SearchActivity, view: View) {
            val et = activity.findViewById<AppCompatEditText>(R.id.edit_search)
            et.setText("")
        }


        private fun onBottomClick(activity: SearchActivity, view: View) {
            when (view.id) {
                R.id.tvSelected -> {
                    SelectedListDialog().show(
                        activity.supportFragmentManager.beginTransaction(),
                        "SearchSelectedListDialog"
                    )
                }
                // With from 1 this activity stays open behind the screen that is opened; with from
                // 2 it finishes after starting the transfer screen.
                R.id.tvSend -> {
                    if (activity.from == 1) {
                        ShareG.openSendPP(activity)
                    } else if (activity.from == 2) {
                        TransferActivity.openTransfer4Send(activity)
                        activity.finish()
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun updateSelectedCount() {
        val selectedCount = SelectHelper.waitInfoSize
        findViewById<TextView>(R.id.tvSelected).text =
            resources.getString(R.string.selected_sm) + "($selectedCount)"
        // Both buttons are disabled at zero, so the dialog and send paths can only be reached
        // while something is selected.
        findViewById<TextView>(R.id.tvSelected).isEnabled = selectedCount != 0
        findViewById<TextView>(R.id.tvSend).isEnabled = selectedCount != 0
    }

    private fun startIt() {
        // launchWhenResumed suspends the loop while the activity is not resumed, and
        // lifecycleScope cancels it on destroy, so polling only runs in the foreground.
        lifecycleScope.launchWhenResumed {
            while (isActive) {
                updateSelectedCount()
                delay(64L)
            }
        }

        // Sets the baseline before the loop starts, so the fragment redraws only after modeCount
        // really changes (for example from 3 to 4) and not on the first pass.
        lastModeCount = SelectHelper.modeCount
        lifecycleScope.launchWhenResumed {
            while (isActive) {
                val modeCount = SelectHelper.modeCount
                if (modeCount != lastModeCount) {
                    searchFragment.updateUI = true
                    searchFragment.updateUI()
                    lastModeCount = modeCount
                }
                delay(64L)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWhiteBgAndBlackTextStatusBar()
        setContentView(R.layout.fragment_search_sm)
        setToolbar(R.string.app_name_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)

        val adContainer = findViewById<FrameLayout>(R.id.search_ad_t_c_sm)
        adContainer.createBannerWithApplication()


        // On recreation the fragment manager re-adds the tagged fragment itself, and adding it
        // again would give two copies.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_search_sm, searchFragment, "SearchFragment")
                .commit()
        }

        findViewById<ImageView>(R.id.iv_close_search_).setOnClickListener { clearSearch(this, it) }
        val onBottomClickListener = View.OnClickListener { onBottomClick(this, it) }
        findViewById<TextView>(R.id.tvSelected).setOnClickListener(onBottomClickListener)
        findViewById<TextView>(R.id.tvSend).setOnClickListener(onBottomClickListener)

        startIt()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // 处理返回按钮
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Passes only afterTextChanged on to a replaceable action; the other two callbacks do nothing.
     */
    class MyTextWatcher(var action: ((Editable?) -> Unit)? = null) :
        TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        override fun afterTextChanged(p0: Editable?) {
            action?.invoke(p0)
        }
    }

    private val textWatcher by lazy {
        MyTextWatcher()
    }

    override fun onPause() {
        super.onPause()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            findViewById<AppCompatEditText>(R.id.edit_search).windowToken, 0
        )
        // Removing the listener and dropping the action stops text changes during the pause from
        // starting searches, and the watcher no longer holds the lambda that refers to this
        // activity.
        findViewById<AppCompatEditText>(R.id.edit_search).removeTextChangedListener(textWatcher)
        textWatcher.action = null
    }

    override fun onResume() {
        super.onResume()
        // Every change searches with force set to true, so the fragment's 500 ms throttle never
        // skips typing from this box.
        textWatcher.action = { editable ->
            editable?.toString()?.let {
                searchFragment.searchText(it, true)
            }
            // The clear button is only shown while there is text
            findViewById<ImageView>(R.id.iv_close_search_).isVisible = !editable.isNullOrEmpty()
        }
        findViewById<AppCompatEditText>(R.id.edit_search).addTextChangedListener(textWatcher)
    }


}
