/*
 * Opens a TransferData item in the way that suits its concrete type. Contacts go straight to an
 * ACTION_VIEW intent on their media URI. Folders open FolderViewActivity, behind an interstitial
 * ad when the context is an Activity. APKs are installed through InstallUtil, but only from an
 * Activity. Video, audio and document items go to an outside viewer picked by file URI and MIME
 * type, and only after canResolveIntent finds a handler. Any other subtype matches no branch and
 * nothing happens.
 */
package com.quavitia.tools.file.share.ui.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.showToast
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.promotion.kt.showInterstitialAd

object ViewHelper {

    /**
     * Returns true when at least one activity accepts the intent under MATCH_DEFAULT_ONLY, which
     * means it must also handle the default category.
     */
    private fun canResolveIntent(context: Context, intent: Intent): Boolean {
        val pm: PackageManager = context.packageManager
        val resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfoList.size > 0
    }

    fun openIt(act: Context, data: TransferData) {
        when (data) {
            is ContactInfo->{
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = data.mediaUri
                // This branch has no resolve check and no try block, so an
                // ActivityNotFoundException reaches the caller.
                act.startActivity(intent)
            }
            is FolderInfo -> {
                if (act is Activity) {
                    // 插屏广告
                    showInterstitialAd(act) {
                        // The folder screen opens from the callback passed to showInterstitialAd
                        // rather than at once.
                        FolderViewActivity.openIt(act, data)
                    }
                } else {
                    FolderViewActivity.openIt(act, data)
                }
            }
            is ApkInfo -> {
                if (act is Activity) {
                    // With a null file URI, or with a context that is not an Activity, the APK
                    // branch does nothing and shows no message.
                    val fileUri = data.fileUri ?: return
                    try {
                        val installUtil = InstallUtil(act,fileUri)
                        installUtil.install()
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }
            is VideoInfo, is AudioInfo, is DocumentInfo -> {
                val intent = Intent()
                // NEW_TASK lets this launch work when act is an application or service context
                // rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Intent.ACTION_VIEW
                // Returns silently, before any launch or toast, when the item has no file URI.
                val fileUri = data.fileUri ?: return
                intent.setDataAndType(fileUri, data.mimeType)
                try {
                    if (canResolveIntent(act,intent)) {
                        act.startActivity(intent)
                    } else {
                        // When no app can handle the item, the user sees nothing because it is
                        // only logged; the toast appears only when a launch throws.
                        logV("${data.transferDataToString} is No found activity")
                    }
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    act.showToast("Open failed.")
                } catch (e: Exception) {
                    e.printStackTrace()
                    act.showToast("Open failed.")
                }
            }
        }
    }
}
