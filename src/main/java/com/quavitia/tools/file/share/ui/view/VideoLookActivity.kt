/*
 * Plays one video, taken from the data URI of the launching intent, in a VideoView, and titles the
 * toolbar from a string extra. onCreate sets up the status bar, the layout and the toolbar, and
 * attaches the URI only when one is present. Playback then follows the foreground state: onResume
 * starts the view and onPause stops it. The companion's openIt does not launch this screen itself;
 * it hands the item to ViewHelper.openIt.
 */
package com.quavitia.tools.file.share.ui.view

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.VideoView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.ui.BaseManageActivity

class VideoLookActivity : BaseManageActivity() {
    private val videoUri: Uri? by lazy {
        intent?.data
    }
    private val videoTitle:String? by lazy {
        intent?.getStringExtra(EXTRA_VIDEO_NAME)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWhiteBgAndBlackTextStatusBar(true)
        setContentView(R.layout.activity_video_look)
        // A missing title extra leaves the toolbar title empty instead of null.
        setToolbar2(videoTitle?:"", R.mipmap.ic_back_tb_black_,R.color.app_title_text_color)
        // Without a URI the VideoView gets no source, but onResume still calls start on it.
        if (videoUri == null){
            return
        }
        findViewById<VideoView>(R.id.vv_video_look).setVideoURI(videoUri)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // The toolbar's back arrow is treated the same as a hardware back press.
            android.R.id.home->{
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        //视频停止播放
        findViewById<VideoView>(R.id.vv_video_look).stopPlayback()
    }

    override fun onResume() {
        super.onResume()
        //视频开始播放
        findViewById<VideoView>(R.id.vv_video_look).start()
    }

    companion object{
        private const val EXTRA_VIDEO_NAME = "videoName"
        fun openIt(ctx: Context, data: TransferData) {
            ViewHelper.openIt(ctx,data)
        }
    }
}
