/*
 * Shows a grouped list of transfer records, where each title row heads the child rows after it,
 * and lets the user select rows or open their content. setList splits the incoming list into
 * groups, fills the lookups from rows to groups, and appends two empty footer rows; convert then
 * draws each row by its item type. A child-view click either toggles selection, when
 * isSelectStatus returns true, or opens the clicked item through ViewHelper, ImageViewActivity or
 * the openFolder callback. Selection lives in sets and maps that setList and unselectAll reset,
 * and each toggle ends with a full redraw and a call to itemSelect.
 */
package com.quavitia.tools.file.share.ui.record

import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.ApkInfo.Companion.apkAddApk
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.getTimeString
import com.quavitia.tools.file.share.helper.isApk
import com.quavitia.tools.file.share.helper.isAudio
import com.quavitia.tools.file.share.helper.isContact
import com.quavitia.tools.file.share.helper.isDir
import com.quavitia.tools.file.share.helper.isFile
import com.quavitia.tools.file.share.helper.isImage
import com.quavitia.tools.file.share.helper.isVideo
import com.quavitia.tools.file.share.helper.toGbMbKb
import com.quavitia.tools.file.share.ui.view.ImageViewActivity
import com.quavitia.tools.file.share.ui.view.ViewHelper
import com.quavitia.tools.file.share.weight.SelectIconView

/**
 * itemSelect is run after every selection toggle made by a click, so the host can refresh counts
 * or buttons; selectAll and unselectAll do not run it.
 */
class RecordAdapter(private val  itemSelect: Runnable):
    BaseMultiItemQuickAdapter<RecordData, BaseViewHolder>(null) {

    /**
     * Set to true when openApkInfo hands an APK to ViewHelper for install or update.
     */
    var isDealApk = false
    /**
     * Evaluated on every bind and click rather than stored, so the host decides at each moment
     * whether rows behave as selectable.
     */
    var isSelectStatus: () -> Boolean = { false }
    /**
     * Selected child rows; title rows are kept apart in selectedGroups.
     */
    private val selectedItems = mutableSetOf<RecordData>()
    private val selectedGroups = mutableSetOf<RecordData>()
    /**
     * For each title row, the children currently selected in it; compared by size with
     * groupChildren to decide whether the title itself counts as selected.
     */
    private val groupSelectedChildren = mutableMapOf<RecordData, MutableList<RecordData>>()
    private val groupChildren = mutableMapOf<RecordData, MutableList<RecordData>>()
    /**
     * Reverse lookup from a child row to its title row; rows with no entry cannot be toggled.
     */
    private val childGroup = mutableMapOf<RecordData, RecordData>()

    init {
        addItemType(RecordData.ITEM_TITLE_RECORD, R.layout.item_record_title_layout_sm)
        addItemType(RecordData.ITEM_DEFAULT_RECORD, R.layout.item_record_default_layout_sm)
        addItemType(RecordData.ITEM_VIDEO_RECORD, R.layout.item_record_video_layout_sm)
        addItemType(RecordData.ITEM_IMAGE_RECORD, R.layout.item_record_image_layout_sm)
        addItemType(RecordData.ITEM_EMPTY_RECORD, R.layout.item_empty_34_dp_sm)
        addChildClickViewIds(R.id.iv_choose_group_record_)
        addChildClickViewIds(R.id.iv_choose_item_record_)
        addChildClickViewIds(R.id.iv_choose_item_sub_)
        addChildClickViewIds(R.id.iv_icon_video_record_sm)
        addChildClickViewIds(R.id.tv_name_video_record_sm)
        addChildClickViewIds(R.id.cl_default_record)
        addChildClickViewIds(R.id.btn_action_record_sm)
        addChildClickViewIds(R.id.iv_sure_t_sm)
        addChildClickViewIds(R.id.ivIcon)
        // Clicks on choose icons, row bodies, thumbnails and video names toggle selection in
        // select mode; any other click opens the item.
        setOnItemChildClickListener { _, view, position ->
            if(isSelectStatus() &&
                (
                        view.id ==R.id.iv_choose_group_record_ ||
                                view.id == R.id.iv_choose_item_record_ ||
                                view.id == R.id.cl_default_record ||
                                view.id == R.id.iv_icon_video_record_sm ||
                                view.id == R.id.tv_name_video_record_sm ||
                                view.id == R.id.ivIcon
                        )
            ) {
                // The right-hand data still names the adapter's list, because the new local is not
                // in scope yet.
                val data = data[position] as RecordData
                when (data.itemType) {
                    RecordData.ITEM_TITLE_RECORD -> {
                        // Toggling a title selects or clears all its children at once, keeping
                        // selectedItems and groupSelectedChildren in step.
                        if (selectedGroups.contains(data)) {
                            selectedGroups.remove(data)
                            groupSelectedChildren[data]?.let {
                                selectedItems.removeAll(it)
                                it.clear()
                            }
                        } else {
                            selectedGroups.add(data)
                            groupChildren[data]?.let {
                                selectedItems.addAll(it)
                                // Inside apply, it still refers to the group's full child list
                                // from the enclosing let.
                                groupSelectedChildren[data]?.apply { clear(); addAll(it) }
                            }
                        }
                    }
                    else -> {
                        // Footer rows and rows placed before any title have no group, so the click
                        // is ignored.
                        val group = childGroup[data] ?: return@setOnItemChildClickListener
                        if (selectedItems.contains(data)) {
                            selectedItems.remove(data)
                            groupSelectedChildren[group]?.remove(data)
                        } else {
                            selectedItems.add(data)
                            groupSelectedChildren[group]?.add(data)
                        }
                        // For example, a group of 3 children with 2 selected: selecting the third
                        // gives 3 == 3 and the title becomes selected; removing any child drops it
                        // again.
                        if (groupSelectedChildren[group]?.size == groupChildren[group]?.size) {
                            selectedGroups.add(group)
                        } else {
                            selectedGroups.remove(group)
                        }
                    }
                }
                // Redraws every row because a title toggle changes the icons of all its children.
                notifyDataSetChanged()
                itemSelect.run()
            } else {
                // Title and footer rows carry no data and open nothing; the early return below
                // also stops the action button and sure icon from opening anything in select mode.
                val data = (data[position] as RecordData).data ?: return@setOnItemChildClickListener
                if(isSelectStatus()) return@setOnItemChildClickListener
                when(view.id) {
                    R.id.ivIcon -> openImage(data)
                    R.id.iv_icon_video_record_sm -> openVideo(data)
                    R.id.tv_name_video_record_sm -> openVideo(data)
                    R.id.cl_default_record,R.id.btn_action_record_sm,R.id.iv_sure_t_sm -> {
                        when{
                            data.mimeType.isDir() || data is FolderInfo -> {
                                // The local data shadows the adapter's list, so the row is reached
                                // through the qualified name; a folder row that is selected does
                                // not open.
                                if(!selectedItems.contains(this@RecordAdapter.data[position])) notifyOpenFolder(data)
                            }
                            data is ApkInfo -> {
                                openApkInfo(data)
                            }
                            data is ContactInfo -> {
                                ViewHelper.openIt(context, data)
                            }
                            data.mimeType.isAudio() -> {
                                openAudio(data)
                            }
                            data.mimeType.isImage() -> {
                                openImage(data)
                            }
                            data.mimeType.isVideo() -> {
                                ViewHelper.openIt(context, data)
                            }
                            data.mimeType.isFile() -> {
                                openFile(data)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun updateChooseIcon(
        holder: BaseViewHolder,
        adapter: RecordAdapter,
        data: RecordData
    ) {
        // The choose icon is hidden outside select mode; inside it, selected rows show ic_choose
        // and unselected image rows get their own empty icon.
        holder.setVisible(R.id.iv_choose_item_record_, adapter.isSelectStatus())
        if (adapter.isSelectStatus()) {
            holder.setImageResource(
                R.id.iv_choose_item_record_,
                if (adapter.selectedItems.contains(data))
                    R.mipmap.ic_choose
                else if (data.itemType == RecordData.ITEM_IMAGE_RECORD)
                    R.mipmap.ic_choose_photo
                else R.mipmap.ic_no_choose
            )
        }
    }

    private fun openApkInfo(info: ApkInfo) {
        // Only APKs that are not installed, or installed with an update, are handed on; an
        // up-to-date installed APK does nothing.
        if (!info.installed || info.installed && info.isUpdate) {
            ViewHelper.openIt(context, info)
            isDealApk = true
        }
    }

    private fun openFile(data: TransferData) {
        ViewHelper.openIt(context, data)
    }

    var openFolder: ((FolderInfo) -> Unit)? = null
    private fun notifyOpenFolder(data: TransferData) {
        if (data is FolderInfo) {
            openFolder?.invoke(data)
        }
    }

    private fun openAudio(data: TransferData) {
        ViewHelper.openIt(context, data)
    }

    private fun openVideo(data: TransferData) {
        ViewHelper.openIt(context, data)
    }

    private fun openImage(data: TransferData) {
        // Builds the viewer's list from every image row in display order so the viewer can page
        // through all images; if the clicked item is not an ImageInfo in that list, index is -1
        // and nothing opens.
        val list = this@RecordAdapter.data.map { it.data }.filterIsInstance<ImageInfo>()
        val index = list.indexOf(data)
        if (index >= 0) ImageViewActivity.openIt(context, list.map { it.mediaId.toInt() }, index)
    }

    /**
     * Pass false when a redraw follows anyway, as selectAll and setList do, to avoid a second full
     * refresh.
     */
    fun unselectAll(sync: Boolean = true) {
        selectedItems.clear()
        selectedGroups.clear()
        // The per-group lists are emptied rather than removed so the groups stay registered for
        // later toggles.
        groupSelectedChildren.forEach {
            it.value.clear()
        }
        if (sync)
            notifyDataSetChanged()
    }

    /**
     * Counts rows that carry a TransferData, which leaves out the footer rows and any row built
     * without data.
     */
    fun getRealCount(): Int = data.count { it.data != null }.apply {
        "real count is $this"
    }

    /**
     * Returns the items behind the selected child rows only; selected titles add nothing.
     */
    fun getSelectData() = selectedItems.mapNotNull { it.data }

    val isHasSelectItem: Boolean get() = selectedItems.size > 0

    /**
     * True when the next row is a footer, i.e. this is the last content row; used to show the
     * divider there.
     */
    fun isLast(item: RecordData): Boolean {
        val index = this.getItemPosition(item) + 1
        return data.size > index && getItem(index).itemType == RecordData.ITEM_EMPTY_RECORD
    }

    // The list always ends with two empty footer items, which are not counted.
    fun isSelectAll(): Boolean {
        // For example, one title with three children plus two footers gives a list size of 6; with
        // all four rows selected, 3 + 1 == 6 - 2 and the result is true.
        if(selectedItems.size + selectedGroups.size > 0
            && selectedItems.size + selectedGroups.size == data.size - 2){
            return true
        }
        return false
    }

    fun selectAll() {
        // Clears first so the per-group lists are refilled from empty instead of gaining duplicate
        // entries.
        unselectAll(false)
        // Marks every registered group and all its children; child rows placed before the first
        // title are not in any group and stay unselected.
        groupChildren.map {
            selectedGroups.add(it.key)
            selectedItems.addAll(it.value)
            groupSelectedChildren[it.key]?.addAll(it.value)
        }
        notifyDataSetChanged()
    }

    override fun setList(list: Collection<RecordData>?) {
        // Selection and group data from the old list are dropped before the new groups are built.
        unselectAll(false)
        groupChildren.clear()
        isSelectAll()
        // An empty or null list still gets the two footer rows, so the list always holds at least
        // two items.
        if(list.isNullOrEmpty()){
            val newList = mutableListOf<RecordData>()
            newList.add(RecordData(RecordData.ITEM_EMPTY_RECORD))
            newList.add(RecordData(RecordData.ITEM_EMPTY_RECORD))
            super.setList(newList)
        }else {
            var lastGroup: RecordData? = null
            // Each non-title row is attached to the nearest title above it, relying on the list
            // being ordered title first, then its children.
            list.forEach {
                if (it.itemType == RecordData.ITEM_TITLE_RECORD) {
                    groupChildren[it] = mutableListOf()
                    groupSelectedChildren[it] = mutableListOf()
                    lastGroup = it
                } else {
                    lastGroup?.let { group ->
                        childGroup[it] = group
                        groupChildren[group]?.add(it)
                    }
                }
            }
            val newList = list.toMutableList()
            newList.add(RecordData(RecordData.ITEM_EMPTY_RECORD))
            newList.add(RecordData(RecordData.ITEM_EMPTY_RECORD))
            super.setList(newList)
        }
        isSelectAll()
    }

    override fun convert(holder: BaseViewHolder, item: RecordData) {
        when (holder.itemViewType) {
            RecordData.ITEM_TITLE_RECORD -> {
                holder.setVisible(R.id.iv_choose_group_record_, isSelectStatus())
                // Hides the divider above the first title so the list does not start with a line.
                holder.setVisible(R.id.view_divider,holder.layoutPosition != 0)
                if(isSelectStatus()){
                    holder.setImageResource(R.id.iv_choose_group_record_,
                        if (selectedGroups.contains(item)) R.mipmap.ic_choose else R.mipmap.ic_no_choose)
                }
                holder.setText(R.id.tv_title_record_,item.title)
                holder.setText(R.id.tv_count_record_,"(${item.count})")
            }

            RecordData.ITEM_DEFAULT_RECORD -> {
                item.data?.let {data ->
                    updateChooseIcon(holder, this, item)
                    val iconView = holder.getView<SelectIconView>(R.id.iv_icon_record_sm)
                    iconView.setIcon(data)
                    // APK names are passed through apkAddApk whether the item is an ApkInfo or
                    // only has an APK mime type.
                    if(data is ApkInfo || data.mimeType.isApk()){
                        holder.setText(R.id.tv_name_record_sm, data.displayName.apkAddApk())
                    }else{
                        holder.setText(R.id.tv_name_record_sm, data.displayName)
                    }
                    when(data){
                        is AudioInfo ->{
                            // Audio rows show duration and size, contact rows the phone text, and
                            // all other rows size alone.
                            holder.setText(
                                R.id.tv_sub_title_record,
                                "${getTimeString(data.duration.toLong())}    ${toGbMbKb(data.size)}"
                            )
                        }
                        is ContactInfo ->{
                            holder.setText(
                                R.id.tv_sub_title_record,
                                data.transformPhone()
                            )
                        }
                        else -> {
                            holder.setText(
                                R.id.tv_sub_title_record,
                                "${toGbMbKb(data.size)}"
                            )
                        }
                    }
                    val displayCountView = holder.getViewOrNull<TextView>(R.id.tv_name_record_sm)
                    // Reset on each bind because recycled views may still carry the wider limit
                    // set for installed APKs below.
                    displayCountView?.maxEms = 10

                    // Hidden first so every branch below starts from a known state; recycled views
                    // would otherwise keep the previous row's button.
                    holder.setVisible(R.id.btn_action_record_sm,false)
                    holder.setVisible(R.id.iv_sure_t_sm,!isSelectStatus())
                    holder.setVisible(R.id.view_divider, isLast(item))

                    // Outside select mode the sure icon shows the action for the type: install,
                    // update, view or play; an up-to-date installed APK shows none and its name
                    // gets more room.
                    if (!isSelectStatus()) {
                        when {
                            // The APK check comes before the mime-type checks so an ApkInfo never
                            // falls into the generic file branch.
                            data is ApkInfo -> {
                                holder.setVisible(R.id.btn_action_record_sm, !isSelectStatus())
                                if(data.installed) {
                                    if (data.isUpdate) {
                                        holder.setVisible(R.id.btn_action_record_sm, false)
                                        holder.setVisible(R.id.iv_sure_t_sm, true)
                                        holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_update_app)
                                    } else {
                                        val nameView = holder.getViewOrNull<TextView>(R.id.tv_name_record_sm)
                                        nameView?.maxEms = 13
                                        holder.setVisible(R.id.btn_action_record_sm, false)
                                        holder.setVisible(R.id.iv_sure_t_sm, false)
                                    }

                                }else{
                                    holder.setVisible(R.id.btn_action_record_sm, false)
                                    holder.setVisible(R.id.iv_sure_t_sm, true)
                                    holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_install_app)
                                }
                            }
                            data.mimeType.isContact() -> {
                                holder.setVisible(R.id.btn_action_record_sm, false)
                                holder.setVisible(R.id.iv_sure_t_sm, true)
                                holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_see_icon)
                            }
                            data.mimeType.isDir() -> {
                                holder.setVisible(R.id.btn_action_record_sm, false)
                                holder.setVisible(R.id.iv_sure_t_sm, true)
                                holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_see_icon)
                            }
                            data.mimeType.isFile() -> {
                                holder.setVisible(R.id.btn_action_record_sm, false)
                                holder.setVisible(R.id.iv_sure_t_sm, true)
                                holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_see_icon)
                            }
                            data.mimeType.isAudio() -> {
                                holder.setVisible(R.id.btn_action_record_sm, false)
                                holder.setVisible(R.id.iv_sure_t_sm, true)
                                holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_play_icon)
                            }
                            data.mimeType.isImage() -> {
                                holder.setVisible(R.id.iv_sure_t_sm, true)
                                holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_see_icon)
                            }
                            data.mimeType.isVideo() -> {
                                holder.setVisible(R.id.iv_sure_t_sm, true)
                                holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_play_icon)
                            }
                        }
                    }
                }
            }
            RecordData.ITEM_VIDEO_RECORD -> {
                // The play badge is hidden in select mode, where the choose icon takes its place.
                holder.setVisible(R.id.iv_sign_default_sf, !isSelectStatus())
                item.data?.let {
                    val iconView = holder.getView<SelectIconView>(R.id.iv_icon_video_record_sm)
                    iconView.setIcon(it)
                    if(it is VideoInfo)
                        // The subtitle is set only for VideoInfo items; other data in a video row
                        // keeps whatever text the view already holds.
                        holder.setText(
                            R.id.tv_sub_title_record,
                            "${getTimeString(it.duration)}    ${toGbMbKb(it.size)}"
                        )
                    updateChooseIcon(holder, this, item)
                    holder.setText(R.id.tv_name_video_record_sm, it.displayName)
                    val displayCountView = holder.getViewOrNull<TextView>(R.id.tv_name_video_record_sm)
                    // One em less in select mode leaves room for the visible choose icon.
                    displayCountView?.maxEms = if(!isSelectStatus()) 11 else 10
                }
                holder.setVisible(R.id.view_divider, isLast(item))
            }
            RecordData.ITEM_IMAGE_RECORD -> {
                // The view badge on image rows is hidden while selecting, like the play badge on
                // video rows.
                holder.setVisible(R.id.iv_view_photo_sf, !isSelectStatus())
                item.data?.let {
                    holder.getViewOrNull<SelectIconView>(R.id.ivIcon)?.setIcon(it)
                    updateChooseIcon(holder, this, item)
                }
            }
        }
    }

}
