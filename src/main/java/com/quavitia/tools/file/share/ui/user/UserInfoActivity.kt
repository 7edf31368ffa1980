/*
 * Lets the user set a display name and an avatar, which is either one of four preset icons or a
 * photo from the gallery, camera or crop flow, and stores the choice only when the tv_menu text is
 * tapped. Tapping a preset updates the preview and sets mIsDefaultAvatar. Image results come back
 * through onActivityResult, are decoded into a bitmap, shown in the preview and written as a JPEG
 * by saveBitmapToCache, which sets mIsCustomAvatar and mHeadPath. A preset tap clears the custom
 * flag and a saved photo sets it, so on save the most recent choice wins. cameraUri is kept in the
 * instance state so the camera result can still be found if the activity is recreated.
 */
package com.quavitia.tools.file.share.ui.user

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.buildR
import com.quavitia.tools.file.share.helper.getSpString
import com.quavitia.tools.file.share.helper.hasCamera
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.helper.putSpString
import com.quavitia.tools.file.share.helper.requestCamera
import com.quavitia.tools.file.share.helper.requestStorage
import com.quavitia.tools.file.share.helper.showToast
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.TakePhotoPopup
import com.quavitia.tools.promotion.kt.createBannerWithApplication
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.fenvaro.android.xmlparser.utils.SystemUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class UserInfoActivity : BaseManageActivity() {

    companion object {
        fun openIt(ctx: Context) {
            ctx.startActivity(Intent(ctx, UserInfoActivity::class.java))
        }
    }

    /**
     * Key of the preset avatar currently chosen. It starts as the stored default and changes on
     * each preset tap, falling back to "default" when a tapped view has no key.
     */
    lateinit var newD: String
    /**
     * Path of the last JPEG written by createHeadFilePath. It stays empty until a photo is saved,
     * and deleteOldHeadFiles keeps only the file with this name.
     */
    var mHeadPath: String = ""
    /**
     * Set only after a bitmap has been written to disk, and cleared by a preset tap; save checks
     * this flag before mIsDefaultAvatar.
     */
    var mIsCustomAvatar = false
    var mIsDefaultAvatar = false
    private var popupView: BasePopupView? = null
    private var cameraUri: Uri? = null
    /**
     * Maps preset keys to drawable ids, and its iteration order decides which preset view shows
     * which icon.
     */
    val map = HeadIconH.DEFAULT_AVATAR
    /**
     * Reverse lookup from a preset ImageView to its key, filled together with the views in
     * onCreate.
     */
    private val idMap by lazy { mutableMapOf<View, String>() }

    /**
     * Positions in this list line up with iv_selected1 to iv_selected4 in updateSelectedIcon, so
     * index 0 here is highlighted by iv_selected1.
     */
    private val ids: List<ImageView> by lazy {
        mutableListOf<ImageView>().also {
            it.add(findViewById(R.id.iv_1_user_1))
            it.add(findViewById(R.id.iv_1_user_2))
            it.add(findViewById(R.id.iv_1_user_3))
            it.add(findViewById(R.id.iv_1_user_4))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before any other setup so that a camera result arriving after recreation still
        // has the Uri it wrote to.
        cameraUri = savedInstanceState?.getParcelable("camera_uri")
        setContentView(R.layout.activity_user_info)
        setToolbar(
            R.string.fenvaro_user_setting,
            R.mipmap.ic_back_tb_black_,
            R.color.app_title_text_color
        )
        setWhiteBgAndBlackTextStatusBar()

        findViewById<FrameLayout>(R.id.user_ad_t_c_sm).createBannerWithApplication()

        newD = HeadIconH.getDefault(this)
        // index is post-incremented, so ids[index - 1] is the view that was just filled: the first
        // entry fills ids[0], then index becomes 1 and idMap[ids[0]] gets that entry's key.
        var index = 0
        map.forEach {
            logV("UserInfoActivity ${it.key} $index")
            ids[index++]?.setImageResource(it.value)
            idMap[ids[index - 1]] = it.key
        }
        // For a preset avatar, preview its drawable and highlight the slot whose idMap key equals
        // the stored key.
        if (HeadIconH.isDefault(this)) {
            map[newD]?.let {
                findViewById<ImageView>(R.id.iv_now_head_).setImageResource(it)
                idMap.forEach { entry ->
                    if (entry.value == newD) {
                        updateSelectedIcon(ids.indexOf(entry.key))
                    }
                }
            }
        } else {
            // Otherwise show the custom file if it exists, passing the avatar_version written at
            // each custom save as hasVersion.
            val file = File(HeadIconH.getCustomsHead(this))
            if (file.exists()) {
                val version = this.getSpString("avatar_version", "")
                val ivNowHead: ImageView = findViewById(R.id.iv_now_head_)
                ImageUtils.setImage(this, file, ivNowHead, ivNowHead.width, ivNowHead.height, true, hasVersion = version)
            }
        }
        // A preset tap only changes the preview, the highlight and the flags; nothing is stored
        // until save.
        ids.forEach {
            it ?: return@forEach
            it.setOnClickListener { view: View ->
                updateSelectedIcon(ids.indexOf(view))
                newD = idMap[view] ?: "default"
                idMap[view]?.let {
                    map[it]?.let { imageId ->
                        findViewById<ImageView>(R.id.iv_now_head_).setImageResource(imageId)
                    }
                }
                mIsCustomAvatar = false
                mIsDefaultAvatar = true
            }
        }
        findViewById<ImageView>(R.id.iv_now_head_).setOnClickListener {
            showAvatarPopup()
        }
        findViewById<ImageView>(R.id.iv_close_user_).setOnClickListener {
            findViewById<EditText>(R.id.edit_name).setText("")
        }
        findViewById<ConstraintLayout>(R.id.cl_user_sm).setOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.edit_name).windowToken, 0)
        }
        // The text is set before the watcher is added, so the watcher does not run for the
        // prefilled name. After an edit, a name of only spaces leaves tv_menu disabled.
        findViewById<EditText>(R.id.edit_name).apply {
            setText(HeadIconH.getName(application))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    this@UserInfoActivity.findViewById<TextView>(R.id.tv_menu).apply {
                        isEnabled = !s?.trim().isNullOrEmpty()
                    }
                }

            })
        }
        findViewById<TextView>(R.id.tv_menu).setOnClickListener {
            val name = findViewById<EditText>(R.id.edit_name).text.trim()
            // Checked again because the button state is not updated for the prefilled name until
            // the first edit.
            if (name.isEmpty()) {
                showToast(getString(R.string.hint_user_hint_sm))
                return@setOnClickListener
            }
            HeadIconH.setName(application, name.toString())

            // The custom branch is tested first. Old head files are deleted before the new path is
            // stored, and a fresh timestamp is saved as avatar_version.
            if (mIsCustomAvatar) {
                deleteOldHeadFiles()
                HeadIconH.saveCustoms(application, File(mHeadPath))
                this.putSpString("avatar_version", System.currentTimeMillis().toString())
            } else if (mIsDefaultAvatar) {
                // Choosing a preset drops the custom avatar before the preset key is stored.
                HeadIconH.clearCustoms(application)
                HeadIconH.setDefault(application, newD)
            }

            //隐藏键盘
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.edit_name).windowToken, 0)

            showToast(getText(R.string.save_complete_sm).toString())
            finish()
        }
    }

    /**
     * Deletes every file in the headFile directory except the one named like mHeadPath, using the
     * same directory rule as createHeadFilePath. It does nothing when no photo has been saved.
     */
    private fun deleteOldHeadFiles() {
        if (mHeadPath.isEmpty()) return
        val file = File(
            if (buildQ()) getExternalFilesDir(Environment.DIRECTORY_PICTURES) else filesDir,
            "headFile"
        )
        if (file.exists()) {
            file.listFiles()?.forEach {
                if (it.name != File(mHeadPath).name) {
                    it.delete()
                }
            }
        }

    }


    /**
     * Dismisses the popup, then makes sure storage permission is held before opening the picker;
     * if permission must be requested, the picker opens from the grant callback.
     */
    private fun chooseFromAlbum() {
        popupView?.dismiss()
        if (hasStorage()) {
            pickImageFromAlbum()
        } else {
            requestStorage { pickImageFromAlbum() }
        }
    }

    /**
     * The camera path needs storage permission first and then camera permission, checked in that
     * order.
     */
    private fun chooseFromCamera() {
        popupView?.dismiss()
        if (hasStorage()) {
            checkCameraPermission()
        } else {
            requestStorage { checkCameraPermission() }
        }
    }

    /**
     * The popup reports the clicked view, and its id chooses between the camera and gallery flows.
     */
    private fun showAvatarPopup() {
        popupView = XPopup.Builder(this).moveUpToKeyboard(false).enableDrag(true)
            .isDestroyOnDismiss(true).asCustom(TakePhotoPopup(this) {
                when (it.id) {
                    R.id.layout_camera -> {
                        chooseFromCamera()
                    }
                    R.id.layout_gallery -> {
                        chooseFromAlbum()
                    }
                }
            }).show()
    }

    /**
     * 检查拍照权限
     */
    private fun checkCameraPermission() {
        if (hasCamera()) {
            launchCamera()
        } else {
            requestCamera(getString(R.string.permissions_camera_msg_again_d)) {
                launchCamera()
            }
        }
    }

    /**
     * 启动系统相机
     */
    private fun launchCamera() {
        // Builds a timestamped file Uri under the app's external pictures directory. On API 24 and
        // later it is turned into a content Uri through the packageName + ".fileProvider"
        // authority, because file Uris cannot be handed to another app there. The result comes
        // back with request code 2.
        SystemUtils.notifyAppOpenAd(this)
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE) // 获取相机应用

        cameraUri = createCropUri()
        cameraUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                this,
                this.packageName + ".fileProvider",
                File(cameraUri!!.path!!)
            )
        } else {
            createCropUri()
        }
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        // 临时赋予相机应用写入该 uri 的权限
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(takePhotoIntent, 2)
    }

    /**
     * 从相册选择图像。
     */
    private fun pickImageFromAlbum() {
        SystemUtils.notifyAppOpenAd(this)
        // Result comes back with request code 1.
        val pickPhoto = Intent(Intent.ACTION_PICK, null)
        pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(pickPhoto, 1)
    }

    /**
     * 裁剪图片
     */
    private fun cropImage(uri: Uri) {
        SystemUtils.notifyAppOpenAd(this)
        // Asks a crop activity for a 1:1 JPEG of 150 by 150 written to getBackUpName().
        // return-data also asks for the bitmap in the extras, and the result comes back with
        // request code 3.
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        val file = File(getBackUpName())
        val outputUri = Uri.fromFile(file)

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())

        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true")

        //能剪裁
        // aspectX aspectY 是宽高的比例，这里设置为1:1
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 150) //输出图片大小
        intent.putExtra("outputY", 150)

        intent.putExtra("return-data", true)

        startActivityForResult(intent, 3)
    }

    /**
     * 创建一条图片地址uri,用于保存拍照后的照片
     *
     * @return 图片的uri
     */
    private fun createCropUri(): Uri {
        // Produces names of the form fr_crop_<millis>.jpg, so each call gives a new file.
        val cropFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "fr_crop_%s.jpg".format(
            System.currentTimeMillis()
        ))
        return Uri.fromFile(cropFile)
    }

    /**
     * Also assigns mHeadPath as a side effect, which save and deleteOldHeadFiles depend on. On Q
     * and later it uses the external pictures directory, earlier it uses the internal files
     * directory.
     */
    private fun createHeadFilePath(): String {
        val file = File(
            if (buildQ()) getExternalFilesDir(Environment.DIRECTORY_PICTURES) else filesDir,
            "headFile"
        )
        file.mkdirs()
        val fileName = System.currentTimeMillis().toString() + "head.jpg"
        mHeadPath = file.path + "/" + fileName
        return mHeadPath
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //系统相册
        if (requestCode == 1) {
            SystemUtils.notifyAppOpenAd(this)
            if (resultCode == RESULT_OK) {
                val uri = data?.data
                CoroutineScope(Dispatchers.IO).launch {
                    loadBitmapOrNull(uri)?.let { bitmap ->
                            CoroutineScope(Dispatchers.Main).launch {
                                val ivNowHead: ImageView = findViewById(R.id.iv_now_head_)
                                ImageUtils.setImage(applicationContext, bitmap, ivNowHead, ivNowHead.width, ivNowHead.height, true)
                                updateSelectedIcon(clear = true)
                                saveBitmapToCache(bitmap)
                                File(getBackUpName()).delete()
                            }
                        }
                }
            }
            //系统相机
        } else if (requestCode == 2) {
            SystemUtils.notifyAppOpenAd(this)
            if (resultCode == RESULT_OK) {
                // Only the file name is taken from cameraUri, because on API 24 and later it is a
                // content Uri. The file is looked up again in the external pictures directory
                // where createCropUri placed it.
                val filename = File(cameraUri!!.path!!).name
                val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val uri = Uri.fromFile(File(dir, filename))
                CoroutineScope(Dispatchers.IO).launch {
                    loadBitmapOrNull(uri)?.let { bitmap ->
                        CoroutineScope(Dispatchers.Main).launch {
                            val ivNowHead: ImageView = findViewById(R.id.iv_now_head_)
                            ImageUtils.setImage(applicationContext, bitmap, ivNowHead, ivNowHead.width, ivNowHead.height, true)
                            updateSelectedIcon(clear = true)
                            saveBitmapToCache(bitmap)
                            File(getBackUpName()).delete()
                        }
                    }
                }
            }
        } else if (requestCode == 3) {
            // Crop result: the bitmap in the "data" extra is used first, and the file at
            // getBackUpName() is decoded only when that extra is missing.
            data?.let { nonnullData ->
                val bundle = nonnullData.extras
                var bitmap = bundle?.getParcelable<Bitmap>("data")
                if (bitmap == null) {
                    val fileName = getBackUpName()
                    if (File(fileName).exists()) {
                        bitmap = BitmapFactory.decodeFile(fileName)
                    }
                }

                bitmap?.let {
                    val ivNowHead: ImageView = findViewById(R.id.iv_now_head_)
                    ImageUtils.setImage(this, it, ivNowHead, ivNowHead.width, ivNowHead.height, true)
                    updateSelectedIcon(clear = true)
                    saveBitmapToCache(it)
                    val fileName = getBackUpName()
                    val file = File(fileName)
                    file.delete()
                }
            }
        } else if (requestCode == 10086) {
            data?.data?.let { uri ->
                lifecycleScope.launchWhenCreated {
                    launch(Dispatchers.IO) {
                        try {
                            Glide.with(applicationContext).asFile().load(uri).submit(128, 128).get()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call makes a new timestamped path and writes the bitmap as JPEG at quality 100.
     * mIsCustomAvatar is set only if compress returns without throwing. The stream is flushed and
     * closed in finally, and a null bitmap writes nothing.
     */
    private fun saveBitmapToCache(bitmap: Bitmap?) {
        bitmap?.let {
            var out: FileOutputStream? = null
            try {
                val path = createHeadFilePath()
                out = FileOutputStream(path)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                mIsCustomAvatar = true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    out?.flush()
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * With clear set, all four markers are hidden. Otherwise only the one at index is shown, so an
     * index of -1 from indexOf hides them all.
     */
    private fun updateSelectedIcon(index: Int = 0, clear: Boolean = false) {
        listOf(
            findViewById<ImageView>(R.id.iv_selected1),
            findViewById<ImageView>(R.id.iv_selected2),
            findViewById<ImageView>(R.id.iv_selected3),
            findViewById<ImageView>(R.id.iv_selected4)
        ).forEachIndexed { i, v ->
            if (clear) {
                v.visibility = View.GONE
            } else if (i == index) {
                v.visibility = View.VISIBLE
            } else {
                v.visibility = View.GONE
            }
        }
    }

    /**
     * Removes every space from the inserted text, so "a b c" becomes "abc". A null source returns
     * null, which InputFilter treats as keeping the input unchanged.
     */
    class EditC : InputFilter {

        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): String? {
            return source?.split(" ")?.fold("") { acc, s -> acc + s }
        }
    }

    /**
     * Returning true lets the menu be shown; no menu resource is inflated here.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    /** Blocks on Glide, so it is called on IO; an image that can't be loaded gives null. */
    private fun loadBitmapOrNull(uri: Uri?): Bitmap? = try {
        Glide.with(applicationContext).asBitmap().load(uri).submit().get()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("camera_uri", cameraUri)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<EditText>(R.id.edit_name).filters = arrayOf()
    }

    /**
     * Inserts a MediaStore image row and writes the bitmap into it at quality 100. On Q and later
     * the row gets RELATIVE_PATH DCIM/Share Files/. Earlier versions instead get an absolute DATA
     * path, the size and DATE_MODIFIED in seconds. The bitmap is recycled even when the insert
     * returns null, so callers must not use it afterwards, and the inserted Uri or null is
     * returned.
     */
    @Throws(IOException::class)
    fun addBitmapToAlbum(
        context: Context,
        bitmap: Bitmap,
        displayName: String,
        mimeType: String,
        compressFormat: Bitmap.CompressFormat
    ): Uri? {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        if (buildQ()) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Share Files/")
        } else {
            values.put(
                MediaStore.MediaColumns.DATA,
                getShareFilesDir().absolutePath + File.separator + displayName
            )
            values.put(MediaStore.MediaColumns.WIDTH, bitmap.width)
            values.put(MediaStore.MediaColumns.HEIGHT, bitmap.height)
            val modifyTime = System.currentTimeMillis() / 1000
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, modifyTime)
        }

        val contentResolver = context.contentResolver
        val imageUri: Uri? = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (imageUri != null) {
            val fos: OutputStream? = contentResolver.openOutputStream(imageUri)
            if (fos != null) {
                bitmap.compress(compressFormat, 100, fos)
                fos.close()
            }
        }
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }

        return imageUri
    }

    /**
     * Creates DCIM/Share Files in public external storage if it is not there yet.
     */
    private fun getShareFilesDir(): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Share Files")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * On R and later the name is built from the DIRECTORY_DCIM constant. Earlier versions use the
     * external cache directory when it exists, else the public Share Files directory, and the file
     * name is always share_head.jpg.
     */
    public fun getBackUpName(): String {
        val fileName = if (buildR()) {
            Environment.DIRECTORY_DCIM + "/Share Files/share_head.jpg"
        } else if (externalCacheDir != null) {
            externalCacheDir!!.absolutePath + File.separator + "share_head.jpg"
        } else {
            getShareFilesDir().absolutePath + File.separator + "share_head.jpg"
        }
        return fileName
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button acts as back; other items are not handled here.
        return if (item.itemId == android.R.id.home) {
            this.onBackPressed()
            true
        } else {
            false
        }
    }
}
