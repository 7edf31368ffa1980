/*
 * Chooses and loads one transfer item's icon into this image view. Both setIcon calls go through
 * dispatchIcon, which routes by mime type (and, for APKs, display name) to an APK, contact,
 * image/video or audio loader, else to getDefault's type icon. Every load passes the view's
 * current width and height to ImageUtils.setImage. The audio loader may set the item's albumId to
 * -1 from a load callback, which changes the branch later calls take.
 */
package com.quavitia.tools.file.share.weight

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import com.google.android.material.imageview.ShapeableImageView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.ThumbnailHelper
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.getDefault
import com.quavitia.tools.file.share.helper.isApk
import com.quavitia.tools.file.share.helper.isAudio
import com.quavitia.tools.file.share.helper.isContact
import com.quavitia.tools.file.share.helper.isImage
import com.quavitia.tools.file.share.helper.isVideo
import com.quavitia.tools.file.share.ui.show.loader.folder.FolderRv
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.log.logV
import net.fenvaro.android.xmlparser.application.AbstractApplication

class SelectIconView @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ShapeableImageView(c, attrs, defStyle) {

    private fun getFolderIcon() {
        ImageUtils.setImage(context, R.mipmap.ic_folder, this, width,height)
    }

    /**
     * Tries the ApkInfo's in-memory icon, then the cached thumbnail file for its package name if
     * it exists, then the launcher mipmap. Data matched as an APK but not an ApkInfo gets its
     * default type icon.
     */
    private fun setApkIcon(data: TransferData) {
        if (data is ApkInfo) {
            val icon = data.icon
            val iconThumbnailPath = ThumbnailHelper.getIconThumbnail(AbstractApplication.getApplication(), data.packageName)
            if (icon == null) {
                if (iconThumbnailPath?.exists() == true) {
                    ImageUtils.setImage(context, iconThumbnailPath, this, width,height, false, R.mipmap.ic_launcher_round__, R.mipmap.ic_launcher_round__)
                } else {
                    setImageResource(R.mipmap.ic_launcher_round__)
                }
            } else {
                setImageDrawable(icon)
            }
        } else {
            setIconResource(getDefault(data))
        }
    }

    /**
     * Used for contacts: loads fileUri with the last flag true, or the default type icon when
     * fileUri is null.
     */
    private fun setFileUriIcon(data: TransferData) {
        data.fileUri?.let {
            ImageUtils.setImage(context, it, this, width,height, true)
        } ?: setIconResource(getDefault(data))
    }

    /**
     * Checks run in order and the first match wins, so anything isApk accepts never reaches later
     * branches. defaultImageRes only affects audio, and audio that is not an AudioInfo gets the
     * default icon.
     */
    private fun dispatchIcon(data: TransferData, defaultImageRes: Int? = null) {
        data.thumbnail
        if (isApk(data.mimeType) || isApk(data.displayName)) {
            setApkIcon(data)
        } else if (isContact(data.mimeType)) {
            setFileUriIcon(data)
        } else if (isImage(data.mimeType) || isVideo(data.mimeType)) {
            setVideoIcon(data)
        } else if (isAudio(data.mimeType) && data is AudioInfo) {
            context ?: logV("getIconByType context is null")
            if (data.albumId == 0 || context == null) {
                setIconResource(getDefault(data))
                return
            }
            val default = defaultImageRes ?: R.mipmap.ic_music_icon
            context?.let {
                if (data.albumId == -1) {
                    ImageUtils.setImage(it, default, this, width,height)
                } else {
                    ImageUtils.setImage(
                        it,
                        ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), data.albumId.toLong()),
                        this, width,height, false, default, default
                    ) {
                        // No album art found: remember it so later loads use the default icon
                        data.albumId = -1
                    }
                }
            }
        } else {
            setIconResource(getDefault(data))
        }
    }

    private fun setVideoIcon(data: TransferData) {
        // When buildQ() is false and the name or path ends in .mpg, mediaUri is overwritten with
        // the raw path parsed as a Uri.
        if (!buildQ() && (data.displayName.endsWith(".mpg") || data.path.endsWith(".mpg"))) {
            data.mediaUri = Uri.parse(data.path)
        }
        // A null mediaUri loads nothing, so the view keeps its previous drawable.
        data.mediaUri?.let { uri ->
            ImageUtils.setImage(context, uri, this, width,height)
        }
    }

    private fun setIconResource(@DrawableRes resource: Int) {
        ImageUtils.setImage(context, resource, this, width,height)
    }

    /**
     * A FolderRv without data counts as a folder and gets the folder mipmap.
     */
    fun setIcon(folderRv: FolderRv) {
        val data = folderRv.data
        if (data != null) {
            dispatchIcon(data)
        } else {
            getFolderIcon()
        }
    }

    fun setIcon(transferData: TransferData, defaultImageRes: Int? = null) {
        dispatchIcon(transferData, defaultImageRes)
    }

    fun setAudio(info: TransferData) {
    }

    fun setAudio4Album() {
    }

    fun setAudio4Song() {
    }

    fun startSelectAnimation(root: ViewGroup, transferData: Any, toPosition: IntArray) {
    }
}
