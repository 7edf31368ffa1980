/*
 * Shows a swipeable, full-screen pager of MediaStore images whose ids and starting index arrive as
 * intent extras. Each page loads its image's content URI through one shared Glide request. On
 * every page change, updateTitle shows the image's display name in the toolbar. It looks the name
 * up on the IO dispatcher and caches the result in map, while job and lastId keep a stale lookup
 * from overwriting a newer one. The companion openIt functions build the launching intent and, for
 * an Activity caller, show an interstitial ad first.
 */
package com.quavitia.tools.file.share.ui.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore.Images
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.action.kt.action.closeQuietly
import com.quavitia.tools.file.share.helper.findFirst
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.transfer.BaseViewHolder
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.promotion.kt.createBannerWithApplication
import com.quavitia.tools.promotion.kt.showInterstitialAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class ImageViewActivity : BaseManageActivity() {
    /**
     * Falls back to 0 when the intent or the extra is missing.
     */
    private val position: Int by lazy { intent?.getIntExtra("position", 0) ?: 0 }
    internal val imageIds: ArrayList<Int> by lazy { intent?.getIntegerArrayListExtra("list") ?: arrayListOf() }
    /**
     * Lazy so the pager is looked up on first bind, after setContentView, and each image is sized
     * to the pager's width and height at that moment.
     */
    private val requestBuilder: RequestBuilder<Drawable> by lazy {
        Glide.with(this).asDrawable()
            .apply(
                RequestOptions.centerInsideTransform()
                    .override(findViewById<ViewPager2>(R.id.vp_image_v_).width, findViewById<ViewPager2>(R.id.vp_image_v_).height)
                    .error(R.mipmap.icon_photo6)
                    .placeholder(R.mipmap.icon_photo2)
            )
    }

    private val callback: ViewPager2.OnPageChangeCallback by lazy {
        object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The pager's page index is also the index into imageIds, since the adapter's item
                // count is imageIds.size.
                logV("position = $position, id = ${imageIds[position]}")
                updateTitle(imageIds[position])
            }
        }
    }
    /**
     * Cache from media id to display name, written only by a finished updateTitle lookup.
     */
    val map = mutableMapOf<Int, String>()

    // Maps each position in the list to the display name of its image
    @SuppressLint("Recycle")
    private fun loadDisplayNames(): Map<Int, String> {
        // An empty list would produce the invalid selection "_ID in ()".
        if (imageIds.isEmpty()) return mapOf()
        val displayNames = mutableMapOf<Int, String>()
        // Builds a SQL IN list: for ids [5, 9] the selection becomes "_ID in (5,9)".
        val sb = StringBuilder("(")
        // Maps each id to its index in the list; with duplicate ids, toMap keeps the last index.
        val pair = imageIds.mapIndexed { index, i -> i to index }.toMap()
        imageIds.forEachIndexed { index, i ->
            if (index == 0) {
                sb.append(i)
            } else {
                sb.append(",").append(i)
            }
        }
        sb.append(")")
        contentResolver.query(
            Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(Images.Media._ID, Images.Media.DISPLAY_NAME),
            "${Images.Media._ID} in $sb",
            null,
            null
        )?.let {
            try {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getInt(it.getColumnIndex(Images.Media._ID))
                        val displayName = it.getString(it.getColumnIndex(Images.Media.DISPLAY_NAME)) ?: "unknown"
                        // A row whose id has no index is stored under key -1.
                        displayNames[pair[id] ?: -1] = displayName
                    } while (it.moveToNext())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Closes the cursor whether the loop finishes or throws.
                it.closeQuietly()
            }
        }
        return displayNames
    }

    /**
     * The pending title lookup, cancelled when a newer id is requested or the activity is
     * destroyed.
     */
    var job: Job? = null

    /**
     * Id of the most recent title request; -1 means none yet. Later checks compare against it to
     * discard outdated results.
     */
    @Volatile
    var lastId: Int = -1

    @SuppressLint("Recycle")
    internal fun updateTitle(id: Int) {
        // A cache hit sets the title at once and leaves any running job alone.
        if (map.containsKey(id)) {
            findViewById<Toolbar>(R.id.toolbar).title = map[id] ?: ""
            logV("title = $title")
            return
        }
        // A lookup for this id is already pending, so a second query is skipped.
        if (lastId == id) return
        job?.cancel()
        lastId = id
        // The block waits until the activity is resumed before querying.
        job = lifecycleScope.launchWhenResumed {
            // Another call may have changed lastId while this block waited to start.
            if (id != lastId) return@launchWhenResumed
            val displayName = withContext(Dispatchers.IO) {
                contentResolver.query(
                    ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id.toLong()),
                    arrayOf(Images.Media.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.findFirst {
                    getString(getColumnIndex(Images.Media.DISPLAY_NAME))
                }
            } ?: "unknown"
            // Applies and caches the name only if this job wasn't cancelled and no newer id was
            // requested meanwhile.
            if (isActive && id == lastId) {
                map[id] = displayName
                logV("title = $displayName")
                findViewById<Toolbar>(R.id.toolbar).title = displayName
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWhiteBgAndBlackTextStatusBar(true)
        setContentView(R.layout.activity_image_view)

        this.findViewById<FrameLayout>(R.id.img_ad_t_c_sm).createBannerWithApplication()
        setToolbar(R.string.app_name_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        // An empty list or out-of-range index leaves the pager without an adapter and the title
        // unset.
        if (position !in imageIds.indices) return
        findViewById<ViewPager2>(R.id.vp_image_v_).adapter =
            object : RecyclerView.Adapter<BaseViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    BaseViewHolder(layoutInflater.inflate(R.layout.item_image_view_i_, parent, false))

                override fun getItemCount(): Int = imageIds.size
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    holder.getView<ImageView?>(R.id.iv_image_view_i_)?.let {
                        requestBuilder.load(
                            ContentUris.withAppendedId(
                                Images.Media.EXTERNAL_CONTENT_URI,
                                imageIds[position].toLong()
                            )
                        ).into(it)
                    }
                }
            }
        // Jumps to the start page without animation; the callback is registered afterwards, so the
        // first title is requested explicitly below.
        findViewById<ViewPager2>(R.id.vp_image_v_).setCurrentItem(position, false)
        findViewById<ViewPager2>(R.id.vp_image_v_).registerOnPageChangeCallback(callback)
        updateTitle(imageIds[position])
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a lookup that would otherwise touch the toolbar after destruction.
        job?.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        fun openIt(act: Context, data: TransferData) {
            // Opens a one-image pager for a single transfer item, converting its mediaId to Int.
            openIt(act, mutableListOf(data.mediaId.toInt()), 0)
        }

        fun openIt(act: Context, list: List<Int>, index: Int) {
            // A non-Activity context starts the viewer directly. An Activity first shows an
            // interstitial ad and starts the viewer from its callback.
            if (act !is Activity) {
                act.startActivity(
                    Intent(act, ImageViewActivity::class.java)
                        .putExtra("position", index)
                        .putIntegerArrayListExtra("list", arrayListOf(*list.toTypedArray()))
                )
            } else {
                showInterstitialAd(act) {
                    act.startActivity(
                        Intent(act, ImageViewActivity::class.java)
                            .putExtra("position", index)
                            .putIntegerArrayListExtra("list", arrayListOf(*list.toTypedArray()))
                    )
                }
            }
        }
    }
}
