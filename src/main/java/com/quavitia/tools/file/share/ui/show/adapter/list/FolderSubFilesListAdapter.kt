/*
 * Binds a mixed list of FolderRv entries, where type 0 is a folder and type 1 is a file; convert
 * picks the binder, then sets the icon from the whole entry for both kinds. Folders show a name, a
 * file count and a last-modified date. Files show a name, a date and a marker image chosen by
 * their data class. Selection comes from SelectHelper on each bind and is shown as a chosen or
 * not-chosen image. Taps on the row, radio, choose mark and icon all reach the host as child
 * clicks.
 */
package com.quavitia.tools.file.share.ui.show.adapter.list

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.correctionTimeToMin
import com.quavitia.tools.file.share.helper.date2String
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.show.loader.folder.FolderRv
import com.quavitia.tools.file.share.weight.SelectIconView

class FolderSubFilesListAdapter(layoutResId: Int, data: MutableList<FolderRv>?) :
    BaseQuickAdapter<FolderRv, BaseViewHolder>(layoutResId, data) {

    init {
        addChildClickViewIds(R.id.itemView)
        addChildClickViewIds(R.id.rbSelect)
        addChildClickViewIds(R.id.iv_choose_item_sub_)
        addChildClickViewIds(R.id.ivIcon)
    }

    /**
     * Both states set an image, so the not-chosen mark is visible too and a recycled holder never
     * keeps the previous image.
     */
    private fun applyChooseIcon(holder: BaseViewHolder, check: Boolean) {
        holder.setImageResource(
            R.id.iv_choose_item_sub_,
            if (check) R.mipmap.ic_choose else R.mipmap.ic_no_choose
        )
    }

    /**
     * folderNode may be null. In that case the title is null, the count falls back to 0, the
     * choose mark is not set and the subtitle is empty.
     */
    private fun bindFolderItem(holder: BaseViewHolder, item: FolderRv) {
        holder.setVisible(R.id.iv_sign_default_sf, false)
        holder.setText(R.id.tvTitle, item.folderNode?.folderName)
        if (item.folderNode?.nowPath == "/storage/emulated/0") {
            holder.setText(R.id.tvTitle, "Internal storage")
        }
        // Made visible again because file rows hide it and both kinds are bound into holders of
        // the same layout.
        holder.setGone(R.id.tvNum, false)
        val files = item.folderNode?.currentFolderFiles ?: 0
        item.folderNode?.size
        // The text is the string resource followed by the number; for twelve files it is that
        // prefix followed by "12".
        holder.setText(R.id.tvNum, context.getString(R.string.total_prefix_) + files)
        item.folderNode?.let { applyChooseIcon(holder, SelectHelper.isSelect(it)) }
        // If date formatting throws, the error is only logged and the subtitle keeps whatever it
        // last held.
        try {
            holder.setText(
                R.id.tvSubTitle,
                item.folderNode?.let { date2String(correctionTimeToMin(it.lastModified)) } ?: ""
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindFileItem(holder: BaseViewHolder, item: FolderRv) {
        // An entry without data binds nothing here, and only the icon set in convert changes.
        val data = item.data ?: return
        // The marker is hidden first and shown again only for four types: a play image for video
        // or audio, and a view image for documents or images. Any other data type shows no marker.
        holder.setVisible(R.id.iv_sign_default_sf, false)
        if (data is VideoInfo || data is AudioInfo) {
            holder.setVisible(R.id.iv_sign_default_sf, true)
            holder.setImageResource(R.id.iv_sign_default_sf, R.mipmap.ic_music_play)
        }
        if (data is DocumentInfo || data is ImageInfo) {
            holder.setVisible(R.id.iv_sign_default_sf, true)
            holder.setImageResource(R.id.iv_sign_default_sf, R.mipmap.ic_see)
        }
        holder.setText(R.id.tvTitle, data.displayName)
        holder.setGone(R.id.tvNum, true)
        holder.setText(
            R.id.tvSubTitle,
            date2String(correctionTimeToMin(data.lastModified))
        )
        applyChooseIcon(holder, SelectHelper.isSelect(data))
    }

    override fun convert(holder: BaseViewHolder, item: FolderRv) {
        // Any type other than 0 or 1 binds no text and only gets its icon.
        when (item.type) {
            0 -> bindFolderItem(holder, item)
            1 -> bindFileItem(holder, item)
        }
        holder.getView<SelectIconView>(R.id.ivIcon).setIcon(item)
    }
}
