/*
 * Shows a summary screen after a file transfer, with both users' avatars and names, the total
 * size, the speed and per-category file counts. Callers go through openIt, which tallies the
 * transfer list into a TransferCompleteInfo and sends it, with the users, size and speed, as
 * intent extras. The activity reads those extras lazily and fills its views in onCreate. Thumbnail
 * clearing and avatar loading run in lifecycle-scoped coroutines. Tapping the record row opens
 * RecordActivity.
 */
package com.quavitia.tools.file.share.ui.transfer

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.ThumbnailHelper
import com.quavitia.tools.file.share.helper.isApk
import com.quavitia.tools.file.share.helper.isAudio
import com.quavitia.tools.file.share.helper.isImage
import com.quavitia.tools.file.share.helper.isVideo
import com.quavitia.tools.file.share.helper.toGbMbKb
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.record.RecordActivity
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.promotion.kt.createBannerWithApplication

import java.io.Serializable

class TransferCompleteActivity : BaseManageActivity() {

    companion object {

        /**
         * Per-category counts carried as a Serializable extra; folderNum also takes any mime type
         * that is not image, audio, video or apk.
         */
        data class TransferCompleteInfo(
            var folderNum: Int = 0,
            var apkNum: Int = 0,
            var video: Int = 0,
            var image: Int = 0,
            var audio: Int = 0,
        ) : Serializable

        /**
         * Counts the files before launching; with the default empty list every count stays zero.
         * The target extra is only written when targetUser is non-null, so the other-user avatar
         * and name are then left unset.
         */
        fun openIt(
            act: AppCompatActivity,
            meUser: User,
            targetUser: User?,
            allSize: Long,
            speed: String,
            transferList: MutableList<TransferRvData> = mutableListOf(),
        ) {
            val info = TransferCompleteInfo()
            // Holds the type of the latest header row, so each row is counted against the section
            // it sits under; at -1 no header has been seen yet, so leading rows are skipped.
            var nowType = -1
            transferList.forEach {
                if (it.type == TransferRvData.TITLE_ME_RV_ || it.type == TransferRvData.TITLE_TARGET_RV_) nowType = it.type

                // only entries following a type 0 section are counted
                if (nowType == TransferRvData.TITLE_TARGET_RV_) {
                    // Counting runs from a TITLE_TARGET_RV_ header, including that header's own
                    // dataList, until a TITLE_ME_RV_ header switches nowType. Example, if headers
                    // carry empty lists: target header, a row with one image and one apk, me
                    // header, a row with one video gives image=1, apkNum=1, video=0.
                    it.dataList.forEach { icon ->
                        when {
                            icon.mimeType.isImage() -> info.image++
                            icon.mimeType.isAudio() -> info.audio++
                            icon.mimeType.isVideo() -> info.video++
                            icon.mimeType.isApk() -> info.apkNum++
                            else -> info.folderNum++
                        }
                    }
                }
            }
            act.startActivity(Intent(act, TransferCompleteActivity::class.java).apply {
                putExtra("meUser", meUser)
                targetUser?.let { putExtra("target", targetUser) }
                putExtra("allSize", allSize)
                putExtra("speed", speed)
                putExtra("info", info)
            })
        }

        /**
         * Launches the same screen as openIt but takes counts that are already built, skipping the
         * tally.
         */
        fun testOpenIt(
            act: AppCompatActivity,
            meUser: User,
            targetUser: User?,
            allSize: Long,
            speed: String,
            info: TransferCompleteInfo
        ) {
            act.startActivity(Intent(act, TransferCompleteActivity::class.java).apply {
                putExtra("meUser", meUser)
                targetUser?.let { putExtra("target", targetUser) }
                putExtra("allSize", allSize)
                putExtra("speed", speed)
                putExtra("info", info)
            })
        }
    }

    /**
     * Each extra is read once, on first access; the keys must match those written by openIt and
     * testOpenIt.
     */
    private val meUser: User? by lazy { intent?.getSerializableExtra("meUser") as User? }
    private val targetUser: User? by lazy { intent?.getSerializableExtra("target") as User? }
    /**
     * A missing allSize reads as 0 because getLongExtra has a default; the result is null only
     * when intent is null.
     */
    private val allSize: Long? by lazy { intent?.getLongExtra("allSize", 0) }
    private val speed: String? by lazy { intent?.getStringExtra("speed") }
    private val transferCompleteInfo: TransferCompleteInfo? by lazy {
        intent?.getSerializableExtra("info") as TransferCompleteInfo?
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_complete)
        setToolbar(R.string.text_transfer_complete_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        setWhiteBgAndBlackTextStatusBar()

        // Runs asynchronously and does not hold up filling the views below.
        cleanThumbnails()

        initTransferData()
        initUsers()
        initListener()
        createBannerWithApplication(findViewById(R.id.fl_ad_t_c_sm))
    }

    private fun cleanThumbnails() {
        lifecycleScope.launchWhenCreated {
            ThumbnailHelper.clear(applicationContext)
        }
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.jump_record_screen_sm).setOnClickListener {
            it.openRecordScreen()
        }
    }

    private fun initTransferData() {
        // Stays null if toGbMbKb throws, since the exception is only printed, and the label then
        // shows null after the colon.
        var usedUserTraffic: String? = null
        try {
            allSize?.let {
                usedUserTraffic = it.toGbMbKb()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<TextView>(R.id.tv_transfer_size_complete).text =
            getString(R.string.saved_data_usage) + ": " + usedUserTraffic
        findViewById<TextView>(R.id.tv_transfer_speed_complete).text =
            getString(R.string.text_transfer_speed_c_sm, speed)

        transferCompleteInfo?.apply {
            findViewById<TextView>(R.id.tv_folder_complete_sm).run {
                text = folderNum.toString()
                // Marks a category as selected only when its count is positive, so state-based
                // drawables or colors can tell empty categories apart.
                isSelected = folderNum > 0
            }
            findViewById<TextView>(R.id.tv_app_complete_sm).run {
                text = apkNum.toString()
                isSelected = apkNum > 0
            }
            findViewById<TextView>(R.id.tv_video_complete_sm).run {
                text = video.toString()
                isSelected = video > 0
            }
            findViewById<TextView>(R.id.tv_image_complete_sm).run {
                text = image.toString()
                isSelected = image > 0
            }
            findViewById<TextView>(R.id.tv_music_complete_sm).run {
                text = audio.toString()
                isSelected = audio > 0
            }
        }
    }

    private fun initUsers() {
        meUser?.apply {
            initUser(this, findViewById(R.id.iv_me_user_c_sm), findViewById(R.id.tv_me_user_name_c_sm))
        }

        targetUser?.apply {
            initUser(this, findViewById(R.id.iv_other_user_c_sm), findViewById(R.id.tv_other_user_name_c_sm))
        }
    }

    private fun initUser(user: User, ivUserIcon: ImageView, userName: TextView) {
        lifecycleScope.launchWhenCreated {
            // A non-null result from HeadIconH.getHead is used as a drawable resource id;
            // otherwise ImageUtils loads user.icon at the view's current width and height.
            HeadIconH.getHead(user.icon)?.apply {
                ivUserIcon.setImageResource(this)
            } ?: ImageUtils.setImage(
                applicationContext,
                user.icon,
                ivUserIcon,
                ivUserIcon.width,
                ivUserIcon.height,
                true,
                null,
                null,
                System.currentTimeMillis().toString(),
                null
            )
            // The name is set inside the same coroutine, after the icon call returns.
            userName.text = user.name
        }
    }

    /**
     * The receiving view is not used; the activity itself is passed to RecordActivity.openIt.
     */
    private fun View.openRecordScreen() {
        RecordActivity.openIt(this@TransferCompleteActivity)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's home arrow acts as back, and the event is consumed.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
