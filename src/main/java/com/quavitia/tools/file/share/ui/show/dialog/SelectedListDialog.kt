/*
 * Shows the entries in SelectHelper.waitInfo as a list together with their total size, and stays
 * current by polling. A coroutine that runs while the dialog is resumed checks
 * SelectHelper.modeCount every 64 ms and rebuilds the list when it differs from myModCount.
 * refreshList also stores the current count, so the same change is not applied twice. Tapping an
 * item's clear or icon view removes that entry, and the clear-all button asks for confirmation
 * first. The dialog closes itself when the list turns out empty.
 */
package com.quavitia.tools.file.share.ui.show.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.byteToMB
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.show.adapter.list.SelectedListAdapter
import com.quavitia.tools.file.share.util.log.logV
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.fenvaro.android.xmlparser.utils.SystemUtils

class SelectedListDialog : BaseDialog() {

    private lateinit var selectedListAdapter: SelectedListAdapter

    /**
     * The SelectHelper.modeCount value that the shown list last matched; a different value means
     * the selection has changed.
     */
    var myModCount = 0

    var job1: Job? = null

    var job2: Job? = null

    override fun getViewId(): Int {
        return R.layout.selected_list_dialog
    }

    override fun onResume() {
        super.onResume()
        logV("onResume()  initList")
        // The block waits until the lifecycle is at least STARTED, so the first refresh happens
        // without waiting for a change in the polling loop.
        lifecycleScope.launchWhenStarted {
            logV("onResume()  initList launch ${this.isActive}")
            if (!this.isActive) return@launchWhenStarted
            refreshList()
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        dialog?.let {
            val window = it.window
            window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.attributes?.let { attr ->
                    attr.width = SystemUtils.SCREEN_WIDTH * 6 / 7
                }
                // Assigning the attributes back is what makes the window apply the changed width.
                window.attributes = window.attributes
            }
            dialog.setCanceledOnTouchOutside(true)
        }
    }

    /**
     * The recycler view and adapter must exist before setWidgetListener, because it registers a
     * listener on selectedListAdapter.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        initRecyclerView()
        setWidgetListener()
        startPolling()
    }

    override fun setWidgetListener() {
        selectedListAdapter.setOnItemChildClickListener { adapter, v, position ->
            onItemChildClick(adapter, v, position)
        }
        requireView().findViewById<TextView>(R.id.tvClearAll).setOnClickListener {
            onClearAllClick(it)
        }
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        selectedListAdapter = SelectedListAdapter(R.layout.item_sub_comom, mutableListOf())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            selectedListAdapter
    }


    private fun startPolling() {
        lifecycleScope.launchWhenResumed {
            // The loop pauses while the dialog is not resumed and ends with the lifecycle scope. A
            // 64 ms delay keeps the check light and still catches changes within a frame or two.
            while (isActive) {
                val modCount = SelectHelper.modeCount
                if (modCount != myModCount) {
                    refreshList()
                    myModCount = modCount
                }
                delay(64)
            }
        }
    }

    /**
     * The total is the sum of every item's size in bytes. For example, items of 1,048,576 and
     * 524,288 give 1,572,864, which byteToMB then formats.
     */
    private fun refreshList() {
        val list = SelectHelper.waitInfo
        var allSize = 0L
        for (item in list) {
            allSize += item.size
        }
        updateAdapterList(list)
        updateSizeText(allSize)
        logV("onResume()  initList launch， list.size = ${list}, allSize = ${allSize}")
        // The count is stored here as well, so a refresh started from onResume stops the poll from
        // running it again for the same change.
        myModCount = SelectHelper.modeCount
    }

    /**
     * The size text changes only while the dialog is resumed; a null size leaves the text as it
     * is.
     */
    private fun updateSizeText(size: Long?) {
        if (isResumed) {
            size?.apply {
                requireView().findViewById<TextView>(R.id.tvSize).text = byteToMB(size)
            }
        }

    }

    private fun updateAdapterList(list: MutableList<TransferData>) {
        // An empty waiting list closes the dialog, since there is nothing to show.
        if (list.isEmpty()) {
            if (isResumed) {
                dismiss()
            }
        } else {
            if (isResumed) {
                // The adapter's data is replaced only when the contents differ, so a poll that
                // finds an equal list does not redraw.
                if (list != selectedListAdapter.data) {
                    selectedListAdapter.setList(list)
                }
            }
        }
    }

    private fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        when (view.id) {
            // Both the clear view and the icon remove the tapped entry.
            R.id.ivClear, R.id.ivIcon -> {
                removeItem(adapter as SelectedListAdapter, position)
            }
        }
    }

    private fun removeItem(adapter: SelectedListAdapter, position: Int) {
        // Only SelectHelper is changed here. The adapter list is rebuilt by the polling loop once
        // modeCount differs from myModCount, while the size text is updated at once from
        // SelectHelper.selectedSize.
        adapter.getItem(position).apply {
            SelectHelper.removeWait(this)
            updateSizeText(SelectHelper.selectedSize)
        }
    }

    /**
     *
     * 点击清除所有
     */
    private fun onClearAllClick(view: View) {
        when (view.id) {
            R.id.tvClearAll -> {
                showClearAllDialog()
            }
        }
    }

    /**
     * 弹出是否清除的Dialog
     */
    private fun showClearAllDialog() {
        context?.let {
            // The negative button does nothing beyond the dialog closing itself. Only the positive
            // button clears the selection.
            AlertDialog.Builder(it).setTitle(R.string.clear_all_sm)
                .setMessage(R.string.delete_it_as_transfer_file_sm)
                .setNegativeButton(R.string.cancel_sm) { dialog, _ ->

                }.setPositiveButton(R.string.ok_s_m) { dialog, which ->
                    clearSelection(dialog, which)
                }.show()
        }

    }


    /**
     * 清除文件选择列表并关闭弹窗
     */
    private fun clearSelection(dialog: DialogInterface, which: Int) {
        // Clearing comes before dismiss, so the selection is already empty when the dialog closes.
        SelectHelper.clear()
        dismiss()
    }


}
