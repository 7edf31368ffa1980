/*
 * The main screen builds its toolbar and navigation drawer, the drawer header with the user's name
 * and avatar, three home buttons, a native ad and the promotion SDK hooks. onCreate sets up views
 * and listeners and starts the native ad load and the app-info load. Most clicks go to
 * handleClick, which wraps the screens it opens in requestStorage and/or showInterstitialAd.
 * onResume refreshes the gift badge and user info, polls the gift state and shows the connect bar
 * only while the FTP server runs with a Wi-Fi IP. The flag hasSet links the layout listener to
 * adjustAdLayout, and mToggleDrawable's enabled state is set from onResume, drawer close and
 * app-info loading.
 */
package com.quavitia.tools.file.share.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.navigation.NavigationView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.application.ThemeHelper
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.checkSendPermission
import com.quavitia.tools.file.share.helper.dpToPx
import com.quavitia.tools.file.share.helper.getDimen
import com.quavitia.tools.file.share.helper.getSpString
import com.quavitia.tools.file.share.helper.requestStorage
import com.quavitia.tools.file.share.helper.shareMsg
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.ftp.FTPServerService
import com.quavitia.tools.file.share.ui.ftp.FtpActivity
import com.quavitia.tools.file.share.ui.invite.InviteActivity
import com.quavitia.tools.file.share.ui.qr.QrHelper
import com.quavitia.tools.file.share.ui.record.RecordActivity
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.activity.SendPermissionActivity
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.ui.user.UserInfoActivity
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.emm.MyDrawerArrowDrawable
import com.quavitia.tools.promotion.kt.showInterstitialAd
import com.quavitia.tools.promotion.kt.createNativeAd
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.fenvaro.android.xmlparser.OnNativeAdsCallBack
import net.fenvaro.android.xmlparser.OnRewardVideoCallBack
import net.fenvaro.android.xmlparser.PrivacyActivity
import net.fenvaro.android.xmlparser.PromotionSDK
import net.fenvaro.android.xmlparser.ads.AdHelper
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity
import net.fenvaro.android.xmlparser.gift.GiftWithGameActivity
import net.fenvaro.android.xmlparser.utils.AppUtils
import net.fenvaro.android.xmlparser.utils.SystemUtils
import net.fenvaro.android.xmlparser.widget.view.GiftBadgeActionView
import java.io.File
import java.util.ArrayList

class MainActivity : BaseManageActivity() {

    /**
     * Holds the native ad. It stays null if the layout has no such view, and then every ad call
     * below is skipped.
     */
    private var adContainer: ViewGroup? = null

    private lateinit var layoutConnect: View

    /**
     * Kept as a field because removeOnGlobalLayoutListener in onDestroy needs the same instance
     * that was added in onCreate.
     */
    private lateinit var onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * Makes adjustAdLayout act only once for each stretch of time the ad container has a non-zero
     * height. It is reset to false whenever the height is 0, so the gap is checked again once the
     * container regains a height.
     */
    var hasSet = false

    companion object {
        const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemUtils.initData(this)
        setWhiteBgAndBlackTextStatusBar()
        setContentView(R.layout.activity_main)
        setupToolbar()
        setupHeader()
        setupClickListeners()

        // 广告
        onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { adjustAdLayout(this) }
        // Called with an empty block, so nothing on this screen waits for the storage result here.
        requestStorage(this){}
        adContainer = findViewById(R.id.layout_native_ads)
        // Registered before the ad is created, so the layout passes that follow the ad's arrival
        // run adjustAdLayout.
        adContainer?.viewTreeObserver?.addOnGlobalLayoutListener(onGlobalLayoutListener)

        //Create the ad
        adContainer?.createNativeAd(this, 2, true, object: OnNativeAdsCallBack
        {
            // The load and content callbacks do nothing. Margins change only through the layout
            // listener and onCloseClick.
            override fun onAdsLoadSuccess() {
            }

            override fun onAdsLoadFail(e: LoadAdError?) {
            }

            override fun onContentAdLoaded(view: NativeAdView?) {
            }

            // A GONE container has height 0, so the next layout pass resets hasSet in
            // adjustAdLayout. resetAdTopMargin puts back the margins used when no ad is shown.
            override fun onCloseClick() {
                // 关闭广告后隐藏容器并恢复边距
                adContainer?.setVisibility(View.GONE)
                resetAdTopMargin()

            }
        })

        // 推荐
        PromotionSDK.init(applicationContext, "/ToolAppList.xml")
        // The loaded list is handed to onAppInfoLoaded, which stores it, updates the badge and
        // recomputes the drawer drawable's enabled state.
        PromotionSDK.startAppInfoLoadTask(this@MainActivity) { appInfoList: ArrayList<*> ->
            onAppInfoLoaded(
                this@MainActivity,
                appInfoList
            )
        }

        //连接
        layoutConnect = findViewById(R.id.layout_connect)
        // Tapping the connect bar opens the FTP screen directly, with no storage request or
        // interstitial. Its visibility is set in updateConnectLayout.
        layoutConnect.setOnClickListener { onConnectClick(this, it) }

    }


    /**
     * Assigned only in onCreateOptionsMenu when Google Play is installed. Otherwise it stays null
     * and every notifyUpdate call on it is skipped.
     */
    var mBadgeActionView: GiftBadgeActionView? = null

    /**
     * Created in setupNavigationView. Its isEnabled is recomputed in onResume's polling, on drawer
     * close, at setup and after app info loads.
     */
    var mToggleDrawable: MyDrawerArrowDrawable? = null

    override fun onResume() {
        super.onResume()
        // 退出弹框
        if (PromotionSDK.isExitAdShowed()) {
            PromotionSDK.exitWithProgress(this)
        }

        // 推荐
        mBadgeActionView?.notifyUpdate()

        // 用户信息
        updateUserInfo()
        // launchWhenResumed suspends the block while the activity is not resumed. The loop checks
        // the gift state every 100 ms and stops at the first true result after disabling the
        // drawable. For example, if the gift becomes checked at 350 ms, the checks at 0 to 300 ms
        // fail and the check at 400 ms disables it. The isActive test ends the loop once the scope
        // is cancelled.
        lifecycleScope.launchWhenResumed {
            while (true) {
                if (!isActive) {
                    break
                }

                if(PromotionSDK.isCheckedGift(applicationContext)){
                    logV("onResume() emm")

                    mToggleDrawable?.isEnabled = false
                    break
                }

                delay(100)
            }

        }

        // 连接悬浮
        updateConnectLayout()

    }

    /**
     * super runs first, then the update check, then the QR result. Any exception from these is
     * printed instead of crashing the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // PromotionSDK 的 Update 检查
            PromotionSDK.onUpdateActivityResult(this, requestCode, resultCode)

            // 二维码
            QrHelper.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * super is not called, so the default finish does not happen here and back handling is left
     * entirely to PromotionSDK.exitRate.
     */
    override fun onBackPressed() {
        PromotionSDK.exitRate(this)
    }

    /**
     * The record screen opens only from inside the requestStorage callback.
     */
    private fun openRecord() {
        requestStorage(this){
            RecordActivity.openIt(this)
        }
    }

    /**
     * The menu is inflated before the null check, so a null menu returns true without touching any
     * item. The gift item and its badge view exist only when Google Play is installed.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main_nv_sm, menu)
        if (menu == null) {
            return true
        }
        // 搜索
        menu.findItem(R.id.toolbar_search)?.isVisible = false

        // 推荐
        if (AppUtils.isInstallGooglePlay(this)) {
            menu.findItem(R.id.ml_menu_gift).isVisible = true
            mBadgeActionView = menu.findItem(R.id.ml_menu_gift).actionView as GiftBadgeActionView

            // The badge view is tinted to the toolbar text color.
            val color = resources.getColor(R.color.text_black_sm)
            mBadgeActionView?.setGiftColor(color)
        } else {
            menu.findItem(R.id.ml_menu_gift).isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Record shows an interstitial before opening the storage-gated record screen. In every
        // case the result of super is returned, so handled items still fall through.
        if (id == R.id.toolbar_record) {
            showInterstitialAd(
                this@MainActivity
            ) { openRecord() }
        } else if (id == R.id.toolbar_search) {
            onSearchClick()
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onPause() {

        super.onPause()

    }


    /**
     * This runs on every onStart. Whether a dialog actually appears is left to PromotionSDK.
     */
    override fun onStart() {
        super.onStart()

        // 首次启动弹框
        PromotionSDK.createStartUpDialog(this)
    }

    /**
     * Removes the ad views and detaches the stored layout listener, so adjustAdLayout no longer
     * runs for this container.
     */
    override fun onDestroy() {
        super.onDestroy()
        PromotionSDK.onDes()
        adContainer?.let {
            it.removeAllViews()
            it.viewTreeObserver?.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    private fun onSearchClick() {

    }

    // 打开 FTP 连接的界面
    private fun onConnectClick(context: Context, v: View) {
        openFtpActivity()
    }

    // 打开 FTP 连接的界面
    fun openFtpActivity() {
        // Both the drawer row and the connect bar end here.
        FtpActivity.startFtpActivity(this)
    }

    // 设置
    private fun setupToolbar() {
        // Layouts without a toolbar skip the drawer toggle setup entirely.
        if (findViewById<View>(R.id.toolbar) == null) return
        setToolbar(R.string.app_name_sm, R.mipmap.home_ic_menu, R.color.app_title_text_color)

        // syncState puts the toggle's drawable in as the navigation icon, and the
        // setNavigationIcon call at the end replaces it with the menu mipmap. setupNavigationView
        // runs later and syncs a second toggle with the custom drawable. Both toggles stay
        // registered as drawer listeners.
        var mDrawerToggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.dl_main_fm),
            findViewById<Toolbar>(R.id.toolbar),
            R.string.open_sm,
            R.string.close_sm
        )
        try {
            mDrawerToggle.syncState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<DrawerLayout>(R.id.dl_main_fm).addDrawerListener(mDrawerToggle)

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.home_ic_menu)
    }

    // 用户头像+名称
    private fun setupHeader() {
        updateUserInfo()
        // All header lookups in this class use header view index 0.
        findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<RelativeLayout>(R.id.layout_user_info)
            .setOnClickListener { view -> onUserInfoClick(this@MainActivity, view) }

        // 菜单广告
        setupNavigationView()

    }

    /**
     * The interstitial runs first, and the user info screen opens from its callback.
     */
    private fun onUserInfoClick(mainActivity: MainActivity, view: View) {
        showInterstitialAd(
            mainActivity
        ) { UserInfoActivity.openIt(mainActivity) }
    }

    /**
     * This also runs on every onResume, so a changed name or avatar shows when returning from the
     * user info screen. In onCreate the image view has not been measured yet, so the width and
     * height passed below are 0.
     */
    private fun updateUserInfo() {
        val headerView =
            findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        val textView = headerView.findViewById<TextView>(R.id.tvUserName)
        val imageView = headerView.findViewById<ImageView>(R.id.ivUserIcon)
        textView.text = HeadIconH.getName(this)
        if (HeadIconH.isDefault(this)) {
            // The default avatar index is looked up in DEFAULT_AVATAR. If there is no entry for
            // it, the image is left as it is.
            HeadIconH.DEFAULT_AVATAR[HeadIconH.getDefault(this)]?.let {
                imageView.setImageResource(
                    it
                )
            }
        } else {
            val customFile = File(HeadIconH.getCustomsHead(this))

            // A missing custom file leaves the previous image in place. The stored avatar_version
            // string is passed as hasVersion.
            if (customFile.exists()) {
                val url = getSpString(this, "avatar_version", "")
                ImageUtils.setImage(this, customFile, imageView, imageView.width, imageView.height, true, hasVersion = url)
            }
        }
    }

    // 侧拉的广告
    private fun setupNavigationView() {
        // 加载广告
        val headerView = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        val promotionPlayIconLayout =
            headerView.findViewById<ConstraintLayout>(R.id.promotion_play_icon_layout)
        val promotionPlayIconLayoutIcon =
            headerView.findViewById<ImageView>(R.id.promotion_play_icon_layout_icon)
        val promotionPlayIconLayoutAppInfo =
            headerView.findViewById<TextView>(R.id.promotion_play_icon_layout_app_info)
        val tvBadge = headerView.findViewById<TextView>(R.id.tv_badge)

        // The !! throws if no support action bar exists yet. onCreate calls setupToolbar before
        // this.
        val context = supportActionBar!!.themedContext
        mToggleDrawable = MyDrawerArrowDrawable(context)


        // A second toggle whose open and close hooks refresh promotion content and the custom
        // drawable.
        val mDrawerToggle = object : ActionBarDrawerToggle(
            this, findViewById(R.id.dl_main_fm), findViewById(R.id.toolbar),
            R.string.fenvaro_open, R.string.close_sm
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                // The play-icon promotion views are refilled every time the drawer opens.
                PromotionSDK.startPlayIconInfo(
                    this@MainActivity,
                    promotionPlayIconLayout,
                    promotionPlayIconLayoutIcon,
                    promotionPlayIconLayoutAppInfo
                )

                // For example, a non-empty ad list with 3 new items shows "3". With a count of 0
                // or an empty ad list, the badge is hidden.
                if (!PromotionSDK.isAdEmpty() && PromotionSDK.getNewCount() > 0) {
                    tvBadge.text = "" + PromotionSDK.getNewCount()
                    tvBadge.visibility = View.VISIBLE
                } else {
                    tvBadge.visibility = View.GONE
                }
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                // On close, the drawable is enabled again only with Google Play installed and the
                // gift not yet checked. Unlike the setup rule, isAdEmpty is not consulted here.
                mToggleDrawable?.let {
                    it.isEnabled = AppUtils.isInstallGooglePlay(applicationContext)
                            && !PromotionSDK.isCheckedGift(applicationContext)
                }
            }

        }
        // set the custom drawable
        mToggleDrawable?.let {
            // The drawable is assigned before syncState below, so the sync shows the custom
            // drawable.
            mDrawerToggle.drawerArrowDrawable = it
        }
        mToggleDrawable?.color = ContextCompat.getColor(this, R.color.emm_em_sm)


        mDrawerToggle.syncState()
        findViewById<DrawerLayout>(R.id.dl_main_fm).addDrawerListener(
            mDrawerToggle
        )

        // Initial state: enabled only if Google Play is installed, the ad list is non-empty and
        // the gift has not been checked.
        mToggleDrawable?.isEnabled = AppUtils.isInstallGooglePlay(applicationContext)
                && !PromotionSDK.isAdEmpty() && !PromotionSDK.isCheckedGift(this)
    }

    /**
     * A single listener serves the home buttons and the drawer rows, and handleClick tells them
     * apart by view id.
     */
    private fun setupClickListeners() {
        val clickListener = View.OnClickListener { view -> handleClick(this@MainActivity, view) }

        // 主页
        findViewById<FrameLayout>(R.id.fl_home_send_sm).setOnClickListener(clickListener)
        findViewById<FrameLayout>(R.id.fl_home_receive_sm).setOnClickListener(clickListener)
        findViewById<FrameLayout>(R.id.fl_home_share_sm).setOnClickListener(clickListener)

        // 侧拉
        val headerView = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        headerView.findViewById<RelativeLayout>(R.id.navConnectComputer).setOnClickListener(clickListener)
        headerView.findViewById<RelativeLayout>(R.id.navShare).setOnClickListener(clickListener)
        headerView.findViewById<RelativeLayout>(R.id.navSavePath).setOnClickListener(clickListener)
        headerView.findViewById<RelativeLayout>(R.id.navPrivacyPolicy).setOnClickListener(clickListener)
        headerView.findViewById<RelativeLayout>(R.id.navRemoveAds).setOnClickListener(clickListener)
        headerView.findViewById<RelativeLayout>(R.id.navRate).setOnClickListener(clickListener)
        headerView.findViewById<RelativeLayout>(R.id.nav_feed_back).setOnClickListener(clickListener)
        headerView.findViewById<RelativeLayout>(R.id.action_recommend)
            .setOnClickListener(clickListener)


        // The remove-ads row is hidden once ads are already removed. The recommend row is shown
        // only when Google Play is installed.
        if (PromotionSDK.isRemoveAds(applicationContext)) {
            headerView.findViewById<RelativeLayout>(R.id.navRemoveAds).visibility =
                View.GONE
        }
        headerView.findViewById<RelativeLayout>(R.id.action_recommend)
            .setVisibility(if (AppUtils.isInstallGooglePlay(applicationContext)) View.VISIBLE else View.GONE)
    }


    private fun handleClick(mainActivity: MainActivity, view: View) {
        val id = view.id
        // Send: after storage, if TransferActivity.openLast returns true, nothing else happens.
        // Otherwise an interstitial runs and LocalActivity opens with mode 1.
        if (id == R.id.fl_home_send_sm) {// 本地资源软件
            requestStorage(mainActivity) {
                // 最近传输中含有数据
                if (TransferActivity.openLast(mainActivity)) {
                } else {
                    showInterstitialAd(mainActivity) { LocalActivity.startActivity(mainActivity, 1) }
                }
            }


        } else if (id == R.id.fl_home_share_sm) {// 邀请分享
            showInterstitialAd(mainActivity) { InviteActivity.startActivity(mainActivity) }

        } else if (id == R.id.fl_home_receive_sm) { // 接收数据
            // Receive: with the send permission in place, the interstitial runs and then
            // openReceivePP. Without it, SendPermissionActivity opens with true and no
            // interstitial is shown.
            requestStorage(mainActivity) {
                // 最近传输中含有数据
                if (TransferActivity.openLast(mainActivity)) {
                } else {
                    // 判断是否已经完成创建接受权限，如果没有自动跳转到权限设置界面
                    if (checkSendPermission(mainActivity)) {
                        showInterstitialAd(mainActivity) {
                            ShareG.openReceivePP(mainActivity)
                        }
                    } else {
                        SendPermissionActivity.startActivity(mainActivity, true)
                    }
                }
            }

        } else if (id == R.id.navConnectComputer) { // 连接电脑
            // From the drawer, the FTP screen needs storage and an interstitial. The connect bar
            // skips both.
            requestStorage(mainActivity) { showInterstitialAd(
                mainActivity
            ) { mainActivity.openFtpActivity() } }

        } else if (id == R.id.navShare) { // 分享软件
            mainActivity.shareApp()
        } else if (id == R.id.navSavePath) {
            mainActivity.openSavePath() // 保存路径
        } else if (id == R.id.navPrivacyPolicy) {
            mainActivity.openPrivacyPolicy() // 关于
        } else if (id == R.id.navRemoveAds) {
            mainActivity.showRemoveAdsDialog() // 去除广告
        } else if (id == R.id.navRate) {
            mainActivity.rateApp() // 评分
        } else if (id == R.id.nav_feed_back) {
            mainActivity.openFeedback()
        } else if (id == R.id.action_recommend) {
            // The recommend row opens the gift screen directly, with no ad.
            mainActivity.startActivity(Intent(mainActivity, GiftWithGameActivity::class.java))
        }


    }

    private fun openFeedback() {
        // The feedback screen gets 2 in night mode and 1 otherwise.
        if (ThemeHelper.isNightMode(this)) {
            FeedbackActivity.intentToFeedback(this, 2)
        } else {
            FeedbackActivity.intentToFeedback(this, 1)
        }

    }

    /** Shows the folder of received files (DocumentSaveHelper's Download/share_file) in the phone's file manager. */
    private fun openSavePath() {
        // DIRECTORY_DOWNLOADS is "Download", so the document id is "primary:Download/share_file"
        // under the external storage provider.
        val folder = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents", "primary:${Environment.DIRECTORY_DOWNLOADS}/share_file"
        )
        // If no app can view a directory, startActivity throws, the error is printed and nothing
        // opens.
        try {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(folder, DocumentsContract.Document.MIME_TYPE_DIR))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun shareApp() {
        val title = resources.getString(R.string.app_name_sm)
        // The share text is receive_content formatted with this app's package name.
        val content = getString(R.string.receive_content, packageName)
        shareMsg(this, title, content)
    }

    private fun rateApp() {
        AppUtils.goToRate(this)
    }

    private fun showRemoveAdsDialog() {
        // After a successful reward, the remove-all menu item stays visible only if ads are still
        // not removed, and the header's remove-ads row is hidden.
        AdHelper.getInstance().showRewordedAdDialog(
            this, object : OnRewardVideoCallBack() {
                override fun onSuccessRemoveVideo() {
                    val removeAllItem: MenuItem? =
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.fenvaro_remove_all_ads)
                    removeAllItem?.setVisible(!PromotionSDK.isRemoveAds(applicationContext))

                    val headerView =
                        findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
                    headerView.findViewById<RelativeLayout>(R.id.navRemoveAds).visibility =
                        View.GONE
                }
            }
        )
    }

    private fun openPrivacyPolicy() {
        // Any exception from showing the interstitial or opening the privacy screen is printed and
        // swallowed.
        try {
            showInterstitialAd(this) {
                PrivacyActivity.startActivity(this, null, false)
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This runs on every global layout. The gap is the ad container's y minus the bottom of the
     * receive button. For example, an ad at y=1500 and a button at y=1200 with height 260 leave a
     * gap of 40 px. At a density of 2.75, 40 dp is 110 px, so the margins are changed.
     */
    private fun adjustAdLayout(mainActivity: MainActivity) {
        adContainer?.let {
            val height = it.height

            if(height == 0){
                hasSet = false
                return
            }

            if (hasSet) return
            hasSet = true

                // 广告离接收按钮太近时调整上边距
                if (it.y - (findViewById<FrameLayout>(R.id.fl_home_receive_sm).y + findViewById<FrameLayout>(R.id.fl_home_receive_sm).height) < dpToPx(
                        this, 40
                    )
                ) {
                    setAdTopMargin()
                }
        }

    }

    /**
     * The current constraints are cloned so that applyTo changes only these two top margins. Both
     * use main_ad_top.
     */
    private fun setAdTopMargin() {
        val layout = findViewById<ConstraintLayout>(R.id.layout_content)
        val set = ConstraintSet()
        set.clone(layout)
        set.setMargin(R.id.ivImage, ConstraintSet.TOP, getDimen(this, R.dimen.main_ad_top).toInt())
        set.setMargin(
            R.id.fl_home_receive_sm,
            ConstraintSet.TOP,
            getDimen(this, R.dimen.main_ad_top).toInt()
        )
        set.applyTo(layout)
    }

    /**
     * The image and the receive button go back to different dimens, main_ad_top2 and
     * main_ad_receive, not to one shared value.
     */
    private fun resetAdTopMargin() {
        val layout = findViewById<ConstraintLayout>(R.id.layout_content)
        val set = ConstraintSet()
        set.clone(layout)
        set.setMargin(R.id.ivImage, ConstraintSet.TOP, getDimen(this, R.dimen.main_ad_top2).toInt())
        set.setMargin(
            R.id.fl_home_receive_sm,
            ConstraintSet.TOP,
            getDimen(this, R.dimen.main_ad_receive).toInt()
        )
        set.applyTo(layout)
    }

    /**
     * 返回true
     */
    private fun onAppInfoLoaded(mainActivity: MainActivity, appInfoList: ArrayList<*>): Boolean {


        // The list must be stored before UpdateNewcount and the isAdEmpty checks below read it.
        // The badge is then refreshed, the menu is rebuilt, and the drawable is re-enabled only if
        // Google Play is installed, the ads are non-empty and the gift is unchecked.
        PromotionSDK.InitAppInfoList(appInfoList)
        PromotionSDK.UpdateNewcount(mainActivity)
        mainActivity.mBadgeActionView?.notifyUpdate()

        // 触发onPrepareOptionsMenu调用能够使用PromotionSDK.isAdEmpty()
        mainActivity.invalidateOptionsMenu()


        // 如果appInfo获取不为空，可以使用谷歌推荐
        mainActivity.mToggleDrawable?.isEnabled = AppUtils.isInstallGooglePlay(mainActivity.applicationContext)
                && !PromotionSDK.isAdEmpty() && !PromotionSDK.isCheckedGift(mainActivity)

        return true
    }

    /**
     * The bar is shown only when both hold: the FTP server is running and it reports a Wi-Fi IP. A
     * running server with a null IP hides it.
     */
    private fun updateConnectLayout() {
        if (FTPServerService.isRunning()) {
            if (FTPServerService.getWifiIp() != null) {
                layoutConnect.visibility = View.VISIBLE
            } else {
                layoutConnect.visibility = View.GONE
            }
        } else {
            layoutConnect.visibility = View.GONE
        }
    }


}
