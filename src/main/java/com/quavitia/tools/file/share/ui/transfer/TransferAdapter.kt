/*
 * Feeds a RecyclerView with a flat list of TransferRvData rows, where each header row (sent by
 * this side or by the peer) is followed by the image-strip rows and single-file rows that belong
 * to it. getItemViewType picks a row layout, and onBindViewHolder hands each row to a binder that
 * fills the views from the row's TransferData items according to their status (waiting, cancelled,
 * error, finished). A header row gets its file count, total size and done mark by scanning forward
 * to the next header. A file row looks backward for its header to learn which side sent it. Taps
 * become callbacks set from outside (cancel, resend, contacts) or open the finished file, and
 * apkMap, supplied through setApkMap, decides whether a received APK shows an install or an update
 * icon.
 */
package com.quavitia.tools.file.share.ui.transfer

import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.accordPath
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.isApk
import com.quavitia.tools.file.share.helper.isAudio
import com.quavitia.tools.file.share.helper.isContact
import com.quavitia.tools.file.share.helper.isDir
import com.quavitia.tools.file.share.helper.isFile
import com.quavitia.tools.file.share.helper.isImage
import com.quavitia.tools.file.share.helper.isVideo
import com.quavitia.tools.file.share.helper.toGbMbKb
import com.quavitia.tools.file.share.helper.toHour2M
import com.quavitia.tools.file.share.ui.view.ImageViewActivity
import com.quavitia.tools.file.share.ui.view.ViewHelper
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.ProgressBarSm
import com.quavitia.tools.file.share.weight.ProgressBarSmA
import net.fenvaro.android.xmlparser.application.AbstractApplication
import java.io.File

class TransferAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Called with the item when its progress ring is tapped while the item is still waiting; the
     * getter and setter only forward to cancelListener.
     */
    var cancel: ((TransferData) -> Unit)?
        get() = cancelListener
        set(value) {
            cancelListener = value
        }
    private var cancelListener: ((TransferData) -> Unit)? = null

    /**
     * Called with the item when the retry thumbnail of a cancelled image is tapped; the getter and
     * setter forward to reSendCancelListener.
     */
    var reSendCancel: ((TransferData) -> Unit)?
        get() = reSendCancelListener
        set(value) {
            reSendCancelListener = value
        }
    private var reSendCancelListener: ((TransferData) -> Unit)? = null


    /**
     * Only stored and read back through setFinish and isFinish; binding never reads it.
     */
    private var finished = false
    /**
     * Set to true when a contact row is bound as finished or when its thumbnail is tapped; only
     * setNowIsContact turns it back off.
     */
    private var nowIsContact = false
    private var contactsListener: (() -> Unit)? = null

    /**
     * Flat row list in display order, where row indices equal adapter positions; header lookups by
     * index rely on each header coming before its file rows.
     */
    val data: MutableList<TransferRvData> = arrayListOf()


    /**
     * Maps a package name to version code text; values are parsed with toLongOrNull when compared.
     * Entries only accumulate, because setApkMap merges with putAll.
     */
    private var apkMap = hashMapOf<String, String>()

    override fun getItemViewType(position: Int): Int {
        return data[position].type
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Replaces all rows and redraws the whole list; the elements are copied into data, so later
     * changes to the passed collection itself are not seen.
     */
    fun setData(list: Collection<TransferRvData>) {
        this.data.clear()
        this.data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Appends rows without clearing them; the full refresh rebinds every visible row, which also
     * recomputes the header counts.
     */
    fun addData(list: List<TransferRvData>) {
        this.data.addAll(list)
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean {
        return data.isEmpty()
    }

    /**
     * Unknown view types fall back to the empty 34dp layout, so every type inflates some layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // 0: target title, 1: own title, 2: more title, 3: images, 4: other file
        val layout = when (viewType) {
            TransferRvData.TITLE_TARGET_RV_ -> R.layout.item_transfer_title_target_sm
            TransferRvData.TITLE_ME_RV_ -> R.layout.item_transfer_title_me_sm
            TransferRvData.TITLE_MIME_RV_ -> R.layout.item_transfer_title_more_sm
            TransferRvData.IMAGE_RV_ -> R.layout.item_transfer_image_sm
            TransferRvData.OTHER_RV_ -> R.layout.item_transfer_other_sm
            TransferRvData.EMPTY_RV_ -> R.layout.item_empty_34_dp_sm
            else -> R.layout.item_empty_34_dp_sm
        }
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(
                layout,
                parent,
                false
            )
        )
    }


    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val data = data[position]
        // Rows of the empty type match no branch here, so they are inflated but never bound.
        when (data.type) {
            TransferRvData.TITLE_TARGET_RV_ -> {

                bindTransferHeader(holder, data, TransferRvData.TITLE_TARGET_RV_, position)
            }
            TransferRvData.TITLE_ME_RV_ -> bindTransferHeader(holder, data, TransferRvData.TITLE_ME_RV_, position)
            TransferRvData.IMAGE_RV_ -> bindImages(holder, data)
            TransferRvData.OTHER_RV_ ->
                bindOtherFile(
                    holder,
                    data,
                    position
                )
            TransferRvData.TITLE_MIME_RV_ -> bindMoreTitle(holder, data)
        }

    }

    /**
     * 倒序找到时间（第一个应该就是）
     */
    fun findLastTitle(): Int {
        // Scans from the end so the first header found is the newest; returns 0 when there is no
        // header, which cannot be told apart from a header at index 0.
        for (index in data.indices.reversed()) {
            if (data[index].type == TransferRvData.TITLE_TARGET_RV_ || TransferRvData.TITLE_ME_RV_ == data[index].type) {
                return index
            }
        }
        return 0
    }

    /**
     * 倒序找到时间（第一个应该就是）
     * 带length
     */
    fun findLastTitleType(l: Int): Int {
        // Same backward scan as findLastTitle, returning the index of the last header or 0.
        for (index in data.indices.reversed()) {
            if (data[index].type == TransferRvData.TITLE_TARGET_RV_ || TransferRvData.TITLE_ME_RV_ == data[index].type) {
                return index
            }
        }
        return 0
    }

    /**
     * 绑定图片
     */
    private fun bindImages(holder: BaseViewHolder, data: TransferRvData) {
        // Holders are recycled, so all five image, progress and retry slots are hidden before this
        // row's items are shown again.
        imageViewIds.forEach {
            holder.setVisible(it, false)
        }
        progressIds.forEach {
            holder.setVisible(it, false)
        }
        imageThumbIds.forEach {
            holder.setVisible(it, false)
        }
        // At most five items are shown, and item i uses slot i of each id list; a row with 3 items
        // fills slots 1 to 3 and leaves 4 and 5 hidden.
        data.dataList.take(5).forEachIndexed { index, d ->
            val view = holder.getView<ImageView>(imageViewIds[index])
            view?.setOnClickListener { imageViewV -> openImagePreview(d, imageViewV) }
            val pgV = holder.getView<ProgressBarSm>(progressIds[index])
            val thumbV = holder.getView<ImageView>(imageThumbIds[index])
            // A slot missing its image or progress view is skipped and stays hidden.
            if (view == null || pgV == null) {
                return@forEachIndexed
            }
            view.isVisible = true

            pgV.isVisible = !d.isFinishStatus() // 只要不是完成的 都显示进度 包括cancel和error
            d.showThumbnail(view)// 显示缩略图
            pgV.setPg(d.progress.toFloat()) // 进度

            // The tap is checked against the status at tap time, so the ring only cancels while
            // the item is still waiting.
            pgV.setOnClickListener { pgVV -> onWaitClick(d, pgVV) }

            // A cancelled item shows an empty ring plus the retry thumbnail, whose tap goes to
            // reSendCancel; an errored item shows only the empty ring.
            if (d.isCancel()) {// 显示不同的样式
                pgV.setPg(0f)
                thumbV?.isVisible = true
                thumbV?.setOnClickListener { tV -> onRetryClick(d, tV) }
            }
            if (d.isError()) {
                pgV.setPg(0f)
            }
        }
    }

    /**
     * 绑定其他文件
     */
    private fun bindOtherFile(holder: BaseViewHolder, data: TransferRvData, position: Int) {
        // Single-file rows only use the first item of dataList; an empty row binds nothing and
        // keeps whatever the recycled views showed last.
        val d = if (data.dataList.isEmpty()) {
            null
        } else {
            data.dataList[0]
        }
        if (d == null) {
            return
        }
        d.let {
            val ivThumb = holder.getView<ImageView>(R.id.iv_transfer_other_i_sm)
            ivThumb?.setOnClickListener { onContactClick(d, this, it) }
            ivThumb?.let { it1 -> d.showThumbnail(it1) }
            // APK names go through apkAddApk before display, the same transform getPath4 uses to
            // build the file name on disk.
            val isApk = d is ApkInfo
            if (isApk) {
                holder.setText(R.id.tv_name_transfer_sm_, ApkInfo.run { d.displayName.apkAddApk() })
            } else {
                holder.setText(R.id.tv_name_transfer_sm_, d.displayName)
            }
            holder.setText(R.id.tv_size_transfer_sm_, d.transferFileSize.toGbMbKb())

            // All four status views are hidden first, so each branch below only has to turn on
            // what its status needs.
            holder.setVisible(R.id.pg_other_t_sm_, false)
            holder.setVisible(R.id.iv_other_t_sm_, false)
            holder.setVisible(R.id.btn_sure_t_sm, false)
            holder.setVisible(R.id.iv_sure_t_sm, false)
            logV("dealOther() ${d.status}")
            // Statuses are checked in the order wait, cancel, error, finished; an item matching
            // none of them keeps every status view hidden.
            if (d.isWait()) {
                holder.setVisible(R.id.pg_other_t_sm_, true)
                val pb = holder.getView<ProgressBarSmA>(R.id.pg_other_t_sm_)
                pb?.setPg(d.progress.toFloat())
            } else if (d.isCancel()) {
                holder.setVisible(R.id.pg_other_t_sm_, false)
                holder.setImageResource(R.id.iv_other_t_sm_, R.drawable.ic_refresh_black_24dp)
            } else if (d.isError()) {
                holder.setVisible(R.id.pg_other_t_sm_, false)
                holder.setVisible(R.id.iv_other_t_sm_, true)
                holder.setImageResource(R.id.iv_other_t_sm_, R.drawable.ic_round_priority_high_24)
            } else if (d.isFinishStatus()) {// 显示完成的样式
                holder.setVisible(R.id.pg_other_t_sm_, false)
                holder.setVisible(R.id.iv_other_t_sm_, false)
                holder.setVisible(R.id.btn_sure_t_sm, true)
                holder.getView<ImageView>(R.id.iv_sure_t_sm)?.isEnabled = true
                holder.setVisible(R.id.btn_sure_t_sm, false)
                holder.setVisible(R.id.iv_sure_t_sm, true)



                // 区分是否apk 并且 是否安装了
                if (isApk) {
                    apkMap.forEach {
                    }
                    // For a finished APK, the archive on disk is read to get its package name and
                    // version code, which are then compared with apkMap.
                    val packageManager = AbstractApplication.getApplication().packageManager
                    if (packageManager != null) {
                        val apkInfo = d as ApkInfo
                        // getPath4 returns null when the file does not exist; installed and
                        // isUpdate then keep whatever values they already had.
                        getPath4(apkInfo)?.let { file ->
                            val pkgInfo = packageManager
                                .getPackageArchiveInfo(
                                    file.absolutePath,
                                    PackageManager.GET_ACTIVITIES
                                )
                            if (pkgInfo != null) {
                                apkInfo.packageName = pkgInfo.packageName
                                // installed becomes true when apkMap holds the package; it is
                                // never set back to false here.
                                if (apkMap.containsKey(apkInfo.packageName)) {
                                    apkInfo.installed = true
                                }
                                // Uses longVersionCode from API 28 (P) on and the older
                                // versionCode below it; any exception yields "0".
                                val nowCode = try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        pkgInfo.longVersionCode.toString()
                                    } else {
                                        pkgInfo.versionCode.toString()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    "0"
                                }
                                // A package missing from apkMap compares as Long.MIN_VALUE, which
                                // sets isUpdate, but the install icon is still shown because
                                // installed stays false. Example: apkMap holds "5" and the archive
                                // reports 7, so 5 < 7 marks an update; with "7" and 7 nothing
                                // changes.
                                val otherCode = apkMap[apkInfo.packageName]?.toLongOrNull() ?: Long.MIN_VALUE
                                if (otherCode < nowCode.toLong()) {
                                    apkInfo.isUpdate = true
                                }
                            }
                        }
                    }
                }

                if (isApk) {// 图标//图标分类
                    // An APK under a header sent by this side always shows the disabled finish
                    // icon.
                    if (isMeSide(position)) {
                        holder.setImageResource(
                            R.id.iv_sure_t_sm,
                            R.mipmap.ic_finish_app
                        )
                        holder.getView<ImageView>(R.id.iv_sure_t_sm)?.isEnabled = false

                    } else {
                        val apkInfo = d as ApkInfo
                        if (apkInfo.installed) {
                            if (apkInfo.isUpdate) {
                                holder.setImageResource(
                                    R.id.iv_sure_t_sm,
                                    R.mipmap.ic_update_app
                                )
                            } else {
                                holder.setImageResource(
                                    R.id.iv_sure_t_sm,
                                    R.mipmap.ic_install_app
                                )
                            }
                        } else {
                            holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_install_app)
                        }
                    }
                } else {
                    // For finished non-APK items, video or audio get a play icon, files and
                    // folders a view icon, and contacts a view icon plus nowIsContact; anything
                    // else gets a disabled finish icon.
                    if (isVideo(d.mimeType) || isAudio(d.mimeType)) {
                        holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_play_icon)
                    } else if (isFile(d.mimeType) || d is FolderInfo) {
                        holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_see_icon)
                    } else if (isContact(d.mimeType) || d is ContactInfo) {
                        nowIsContact = true
                        holder.setImageResource(R.id.iv_sure_t_sm, R.mipmap.ic_see_icon)
                    } else {
                        holder.setImageResource(
                            R.id.iv_sure_t_sm,
                            R.mipmap.ic_finish_app
                        )
                        holder.getView<ImageView>(R.id.iv_sure_t_sm)?.isEnabled = false
                    }
                }
            }
            // Listeners are set for every status, so a recycled view never keeps an older item's
            // listener; both handlers recheck that the item has finished.
            holder.getView<View>(R.id.btn_sure_t_sm)
                ?.setOnClickListener { sure -> openFinishedFileButton(d, sure) }
            holder.getView<View>(R.id.iv_sure_t_sm)?.setOnClickListener { sure ->
                openFinishedFileIcon(
                    d,
                    sure
                )
            }
        }

    }

    /**
     * Opens the item through ViewHelper.openIt, and does nothing while the item is unfinished or
     * when the view has no context.
     */
    private fun openFinishedFileIcon(data: TransferData, sure: View) {
        val context = sure.context
        if (context != null && data.isFinishStatus()) {
            ViewHelper.openIt(context, data)
        }
    }

    /**
     * Same behaviour as openFinishedFileIcon, applied to the button view.
     */
    private fun openFinishedFileButton(data: TransferData, sure: View) {
        val context = sure.context
        if (context != null && data.isFinishStatus()) {
            ViewHelper.openIt(context, data)
        }
    }

    /**
     * Marks the adapter as handling contacts and runs contactsListener, but only for contact
     * items; taps on other thumbnails do nothing.
     */
    private fun onContactClick(data: TransferData, transferAdapter: TransferAdapter, it: View) {
        if (isContact(data.mimeType) || data is ContactInfo) {
            transferAdapter.nowIsContact = true
            contactsListener?.let { l -> l() }
        }
    }

    /**
     * 标题
     */
    private fun bindMoreTitle(holder: BaseViewHolder, data: TransferRvData) {
        // The title string comes from the first matching mime check, in the order image, audio,
        // apk, video, contact, directory, with miscellaneous as the fallback.
        holder.setText(
            R.id.tv_mime_transfer_sm,
            when {
                isImage(data.mimeType) -> {

                    R.string.title_m_image_sm
                }
                isAudio(data.mimeType) -> {
                    R.string.audio_sm
                }
                isApk(data.mimeType) -> {
                    R.string.apps_sm
                }
                isVideo(data.mimeType) -> {
                    R.string.video_sm
                }
                isContact(data.mimeType) -> {
                    R.string.contacts_sm
                }
                isDir(data.mimeType) -> {
                    R.string.folders_sm
                }
                else -> {
                    R.string.miscellaneous_sm
                }
            }
        )
        // The label and the arrow share one listener.
        val listener = View.OnClickListener { more -> onMoreClick(more) }
        holder.getView<View>(R.id.tv_more_1_sm)?.setOnClickListener(listener)
        holder.getView<View>(R.id.iv_more_1_sm)?.setOnClickListener(listener)
    }

    /**
     * 绑定头
     */
    private fun bindTransferHeader(
        holder: BaseViewHolder,
        data: TransferRvData,
        type: Int,
        position: Int
    ) {
        // A header without a time shows the current time.
        holder.setText(R.id.tv_time_transfer_sm, (data.time ?: System.currentTimeMillis()).toHour2M())
        val user = data.user
        val ivUserIcon = holder.getView<ImageView>(R.id.iv_transfer_use_icon_sm)
        // Apart from the time, nothing in the header is updated unless both a user and the avatar
        // view exist.
        if (user != null && ivUserIcon != null) {
            // getHead maps the icon key to a bundled drawable; when it yields null, user.icon is
            // loaded through ImageUtils instead, with a new hasVersion value on every bind.
            val initResId = HeadIconH.getHead(user.icon)
            "useris: $user".logV()
            if (initResId == null) {
                ImageUtils.setImage(
                    ivUserIcon.context,
                    user.icon,
                    ivUserIcon,
                    ivUserIcon.width,
                    ivUserIcon.height,
                    true,
                    hasVersion = System.currentTimeMillis().toString()
                )
            } else {
                ivUserIcon.setImageResource(initResId)
            }
            val tvCount = holder.getView<TextView>(R.id.tv_send_count)
            tvCount?.let {
                val context = it.context ?: return@let
                // The count, size and done flag come from the rows that follow this header; see
                // computeTransferStats.
                val (count, dataSize, status) = computeTransferStats(position)

                // Peer headers use the received wording and own headers the sent wording, each
                // formatted with the count and the size text.
                val sendOrReceive = if (type == TransferRvData.TITLE_TARGET_RV_) {
                    context.getString(R.string.trans_title_file_reive, count, dataSize.toGbMbKb())
                } else {
                    context.getString(R.string.trans_title_file_send, count, dataSize.toGbMbKb())
                }
                // A header once found complete is kept in finishList, so its done mark stays
                // visible even if a later rebind computes false.
                if (status) {
                    if (!finishList.contains(data)) {
                        finishList.add(data)
                    }
                }
                holder.setVisible(R.id.iv_finish, finishList.contains(data))
                it.text = sendOrReceive
            }
            holder.setText(R.id.tv_transfer_use_name_sm, data.user?.name ?: "")
        }

    }

    /**
     * 计算 传输的数量、大小、是否已经完成
     */
    private fun computeTransferStats(position: Int): Triple<Int, Long, Boolean> {
        // Image rows add one per item in dataList, while file rows add only their first item;
        // sizes are summed from each item's size.
        var transferDataSize = 0
        var dataSize = 0L
        var finishedCount = 0
        // Walks the rows after position. Meeting another header returns the counts so far with
        // finished set to false; only a walk that runs out of rows compares finishedCount with the
        // total.
        if (data.size > position + 1) {
            for (i in position + 1 until data.size - 1) {
                if (getItemViewType(i) == TransferRvData.TITLE_ME_RV_ || getItemViewType(i) == TransferRvData.TITLE_TARGET_RV_) {
                    // 表示获取到了下一个头 然后退出了
                    return Triple(transferDataSize, dataSize, false)
                }
                val item = data[i]
                if (getItemViewType(i) == TransferRvData.IMAGE_RV_) {
                    for (dataItem in item.dataList) {
                        transferDataSize++
                        dataSize += dataItem.size
                        if (dataItem.isFinishStatus()) {
                            finishedCount++
                        }
                    }
                }
                if (getItemViewType(i) == TransferRvData.OTHER_RV_) {
                    transferDataSize++
                    dataSize += item.dataList[0].size
                    if (item.dataList[0].isFinishStatus()) {
                        finishedCount++
                    }
                }
            }
        }
        "传输的文件位置:$position".logV()
        "传输的文件数量:$transferDataSize".logV()
        "传输的文件大小:$dataSize".logV()
        "传输的文件完成:$finishedCount".logV()
        // With nothing counted, 0 >= 0 gives true; a header that is the last row (data.size <=
        // position + 1) returns (0, 0, true).
        val finished = finishedCount >= transferDataSize
        return Triple(transferDataSize, dataSize, finished)
    }

    /**
     * When buildQ() is true, the path is rebuilt from the external storage root, apkInfo.path and
     * the adjusted display name, then passed through accordPath. Otherwise apkInfo.path is used as
     * given. Returns null if no file exists at the path.
     */
    fun getPath4(apkInfo: ApkInfo): File? {
        val path =
            if (buildQ()) {
                (Environment.getExternalStorageDirectory().absolutePath + "/" + apkInfo.path + "/" + ApkInfo.run {
                    apkInfo.displayName.apkAddApk()
                }).accordPath()
            } else {
                apkInfo.path
            }
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        return file
    }

    /**
     * Slot ids for the image row; the three lists are indexed together and must each hold five
     * entries to match take(5) in bindImages.
     */
    private val imageViewIds = mutableListOf(
        R.id.iv_transfer_image_sm_1,
        R.id.iv_transfer_image_sm_2,
        R.id.iv_transfer_image_sm_3,
        R.id.iv_transfer_image_sm_4,
        R.id.iv_transfer_image_sm_5
    )
    private val progressIds = mutableListOf(
        R.id.pg_transfer_image_1,
        R.id.pg_transfer_image_2,
        R.id.pg_transfer_image_3,
        R.id.pg_transfer_image_4,
        R.id.pg_transfer_image_5
    )

    private val imageThumbIds = mutableListOf(
        R.id.iv_image_t_sm_1,
        R.id.iv_image_t_sm_2,
        R.id.iv_image_t_sm_3,
        R.id.iv_image_t_sm_4,
        R.id.iv_image_t_sm_5
    )

    /**
     * 打开图片预览
     */
    private fun openImagePreview(data: TransferData, imageViewV: View) {
        // The preview opens only for finished items; taps on unfinished images do nothing.
        if (data.isFinishStatus()) {
            imageViewV.context?.let { c -> ImageViewActivity.openIt(c, data) }
        }
    }

    /**
     * Invoked from the progress ring, with the status checked at tap time rather than at bind
     * time.
     */
    private fun onWaitClick(data: TransferData, pgVV: View) {
        if (data.isWait()) {
            cancelListener?.invoke(data)
        }
    }

    /**
     * Checks the status at tap time, so only items that are still cancelled are resent.
     */
    private fun onRetryClick(data: TransferData, tV: View) {
        if (data.isCancel()) reSendCancelListener?.invoke(data)
    }

    private fun onMoreClick(more: View) {

    }

    /**
     * Header rows whose group has been seen complete; entries are matched with contains on
     * TransferRvData, and nothing here removes them.
     */
    val finishList = arrayListOf<TransferRvData>()

    /**
     * Rebinds every row; the status views read each TransferData's current status during binding.
     */
    fun notifyCancelled(transferData: TransferData) {

        this.notifyDataSetChanged()
    }

    fun notifyFailed(transferData: TransferData) {

        this.notifyDataSetChanged()
    }


    fun isFinish(): Boolean {
        return finished
    }

    fun setFinish(h: Boolean) {
        this.finished = h

    }

    /**
     * The listener runs when the thumbnail of a contact item is tapped.
     */
    fun setContactsListener(listener: () -> Unit) {
        this.contactsListener = listener
    }

    fun getNowIsContact(): Boolean {
        return nowIsContact

    }

    fun setNowIsContact(boolean: Boolean) {
        this.nowIsContact = boolean
    }

    /**
     * Merges into the existing map rather than replacing it, so packages stay recorded once added.
     */
    fun setApkMap(apkMap: HashMap<String, String>) {
        this.apkMap.putAll(apkMap)
    }

    /**
     * Walks backward from position to the nearest header: true for this side's header, false for
     * the peer's header or when no header is found.
     */
    private fun isMeSide(position: Int): Boolean {// 在自己身边
        for (i in position downTo 0) {
            if (data[i].type == TransferRvData.TITLE_ME_RV_) {
                return true
            }
            if (data[i].type == TransferRvData.TITLE_TARGET_RV_) {
                return false
            }
        }
        return false
    }
}
