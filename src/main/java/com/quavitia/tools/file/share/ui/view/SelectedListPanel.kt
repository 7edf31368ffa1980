/*
 * Builds the selected-files panel from an inflated layout and keeps its list and size label in
 * step with SelectHelper. The constructor inflates and wires the views, then calls
 * updatePanelList. That call reloads through refreshList only when SelectHelper.modeCount differs
 * from the stored myModCount, while onResume reloads regardless. Tapping an item's clear button
 * removes that file from SelectHelper and updates the size label. Clear-all goes through a
 * confirmation dialog before calling the supplied callback.
 */
package com.quavitia.tools.file.share.ui.view

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.TransferData as MediaFile
import com.quavitia.tools.file.share.helper.FileHelper
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.show.adapter.list.SelectedListAdapter as SelectedItemAdapter
import com.quavitia.tools.file.share.util.log.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Lists the files selected for sending (SelectHelper) with their total size. clearAll runs only
 * after the dialog is confirmed, and clickDown when the down arrow is tapped.
 */
class SelectedListPanel(context: Context, clearAll: () -> Unit, clickDown: () -> Unit) : RelativeLayout(context) {
    /**
     * Last SelectHelper.modeCount the list reflects. It is public, so changing it from outside
     * makes the next updatePanelList reload whenever the value differs.
     */
    var myModCount = 0
    private lateinit var clearAllCall: () -> Unit
    private lateinit var clickDown: () -> Unit

    init {
        initView(context)
        // The callbacks are stored after initView. Nothing initView runs synchronously invokes
        // them, because they are only reached from click handlers.
        this.clearAllCall = clearAll
        this.clickDown = clickDown
    }

    /**
     * An empty list is always applied, so a cleared selection always empties the adapter. A
     * non-empty list is applied only when it is not equal, by List equals, to the adapter's
     * current data, which skips redundant reloads.
     */
    private fun setList(list: MutableList<MediaFile>) {
        if (list.size == 0) {
            selectedListAdapter.setList(list)
        } else {
            if (list != selectedListAdapter.data) {
                selectedListAdapter.setList(list)
            }
        }
    }


    private lateinit var selectedListAdapter: SelectedItemAdapter

    private lateinit var tvClearAll: TextView
    private lateinit var tvSize: TextView
    private lateinit var panel_down: AppCompatImageView

    private lateinit var select_rlTitle: View
    private lateinit var recyclerView: MaxHeightLayout
    private lateinit var  panel_bg: RelativeLayout

    private fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Only the ivClear child triggers removal. The cast holds because this handler is
        // registered only on selectedListAdapter.
        if (view.id == R.id.ivClear) {
            removeItem(adapter as SelectedItemAdapter, position)
        }
    }

    private fun onClearAllClick(view: View) {
        if (view.id == R.id.tvClearAll) {
            showClearAllDialog()
        }
    }

    private fun onPanelDownClick(view: View) {
        clickDown.invoke()
    }

    private fun showClearAllDialog() {
        context?.let {
            AlertDialog.Builder(it)
                .setTitle(R.string.clear_all_sm)
                .setMessage(R.string.delete_it_as_transfer_file_sm)
                .setNegativeButton(R.string.cancel_sm) { dialog, which -> onCancelClick(dialog, which)}
                .setPositiveButton(R.string.ok_s_m) { dialog, which ->
                    onClearAllConfirmed(dialog, which)}
                .show()
        }
    }

    private fun initView(context: Context) {
        val view = inflate(context, R.layout.selected_list_panel, this)
        // Order matters. bindViews fills the lateinit views and setupRecyclerView creates the
        // adapter before setWidgetListener registers on both; reordering them would throw
        // UninitializedPropertyAccessException.
        bindViews(view)
        setWidget()
        setupRecyclerView()
        setWidgetListener()
        updatePanelList()
    }

    private fun bindViews(view: View) {
        panel_bg =  view.findViewById<RelativeLayout>(R.id.panel_bg)
        recyclerView = view.findViewById<MaxHeightLayout>(R.id.recyclerView)
        tvClearAll = view.findViewById<TextView>(R.id.tvClearAll)
        select_rlTitle = view.findViewById<View>(R.id.select_rlTitle)
        panel_down = view.findViewById<AppCompatImageView>(R.id.panel_down)
        tvSize = view.findViewById<TextView>(R.id.tvSize)
    }

    private fun removeItem(adapter: SelectedItemAdapter, position: Int) {
        val mediaFile = adapter.getItem(position)
        // Removes the file from the selection, then re-reads the total size from there.
        SelectHelper.removeWait(mediaFile)
        setSizeText(SelectHelper.selectedSize)
    }

    fun onResume(){
        // Posted to the main thread, so the reload runs after this call returns, and unlike
        // updatePanelList it ignores myModCount.
        CoroutineScope(Dispatchers.Main).launch {
            if (isActive) {
                refreshList()
            }
        }
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        selectedListAdapter = SelectedItemAdapter(R.layout.item_sub_comom, mutableListOf())
        recyclerView.adapter = selectedListAdapter
    }

    /**
     * The total is summed from the fetched list. myModCount is recorded so updatePanelList reloads
     * only after the selection changes.
     */
    private fun refreshList() {
        val list = SelectHelper.waitInfo
        // Adds each item's size; an empty selection gives 0.
        val allSize = list.sumOf { it.size }
        setList(list)
        setSizeText(allSize)
        AppLog.d("onResume()  initList launch， list.size = ${list.size}" +
                ", allSize = $allSize")
        myModCount = SelectHelper.modeCount
    }

    private fun setWidgetListener(){
        selectedListAdapter.setOnItemChildClickListener { adapter, view, position ->
            onItemChildClick(adapter, view, position)
        }
        tvClearAll.setOnClickListener { view ->
            onClearAllClick(view)
        }
        // The empty listener makes the title clickable, so its taps are consumed here instead of
        // reaching views behind it.
        select_rlTitle.setOnClickListener{

        }
        panel_down.setOnClickListener {
            view ->
            onPanelDownClick(view)
        }
    }

    fun updatePanelList() {
        // Skips the reload when the selection's mod count matches the last one recorded. On first
        // call myModCount is 0.
        CoroutineScope(Dispatchers.Main).launch {
            val g = SelectHelper.modeCount
            if (g != myModCount) {
                refreshList()
                myModCount = g
            }
        }
    }
    private fun onCancelClick(dialog: DialogInterface, which: Int){

    }

    private fun onClearAllConfirmed(dialog: DialogInterface, which: Int) {
        clearAllCall.invoke()
    }
    /**
     * A null size leaves the label showing its previous text.
     */
    private fun setSizeText(size: Long?){
        size?.let {
            tvSize.text = FileHelper.formatSize(it)
        }
    }

    private fun setWidget(){
        // The empty listener makes the background consume taps so they do not fall through the
        // panel.
        panel_bg.setOnClickListener {

        }
    }

}
