/*
 * Gives the app's activities a common base that keeps every live instance in one static list,
 * draws content behind a transparent status bar, shows a gift item in the toolbar menu, and offers
 * helpers for status-bar styling and toolbar setup. Each instance joins the list in onCreate and
 * leaves it in onDestroy, so closeAll can finish every activity still open. Subclasses must call
 * super in both callbacks to keep the list accurate. The toolbar helpers need a Toolbar with id
 * toolbar in the content view.
 */
package com.quavitia.tools.file.share.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ThemeHelper
import net.fenvaro.android.xmlparser.PromotionSDK
import net.fenvaro.android.xmlparser.utils.AppUtils
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView

/**
 * Activity 管理基础类
 */
abstract class BaseManageActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared by all instances; each activity adds itself on create and removes itself on
         * destroy.
         */
        private val activities: MutableList<Activity> = ArrayList()
    }

    /**
     * 关闭所有的Activity
     */
    fun closeAll() {
        // finish only schedules destruction, so onDestroy's removal runs later and the list is not
        // changed while this loop runs; clear then empties it at once.
        for (activity in activities) {
            activity.finish()
        }
        activities.clear()
    }

    /**
     * 注册一个Activity
     */
    private fun registerActivity() {
        activities.add(this)
    }

    /**
     * 注销一个Activity
     */
    private fun unregisterActivity() {
        activities.remove(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerActivity()
        // On Android P and later, lets the window draw into the display cutout along short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = params
        }
        val window = window
        val decorView = window.decorView
        // Lays content out behind the status bar with stable insets; together with the transparent
        // color below, the activity's own background shows through the status bar.
        val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = option
        window.statusBarColor = Color.TRANSPARENT
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterActivity()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Layouts without the gift item get null here, and the menu passes through unchanged.
        val menuItem = menu.findItem(R.id.ml_switch_gift_)
        if (menuItem != null) {
            // Shown only when Google Play is installed and the promotion SDK has ads; otherwise
            // hidden.
            if (AppUtils.isInstallGooglePlay(this) && !PromotionSDK.isAdEmpty()) {
                menuItem.isVisible = true
                // Inflated once per activity and bound to its lifecycle; later menu preparations
                // reuse the same view.
                if (giftSwitchView == null) {
                    giftSwitchView = LayoutInflater.from(this)
                            .inflate(R.layout.layout_toolbar_gift_item1, null)
                            .findViewById<GiftSwitchView>(R.id.iv_gift_cover)
                    giftSwitchView?.bindToLifecycle(this.lifecycle)
                }
                giftSwitchView?.let {
                    PromotionSDK.setupToolbarGift(this, menuItem, it)
                }
            } else {
                menuItem.isVisible = false
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }


    /**
     * Cached gift view; it stays null until the menu is first prepared with the gift item visible.
     */
    private var giftSwitchView: GiftSwitchView? = null

    /**
     * Picks system UI flags from the booleans. Each assignment replaces all flags, so
     * LAYOUT_STABLE from onCreate is dropped. When dark and translucentWhenLight are both true,
     * the flags are left as they are.
     */
    @SuppressLint("InlinedApi")
    private fun applyStatusBarStyle(
        dark: Boolean,
        color: Int,
        translucentWhenLight: Boolean,
        forceTransparentNavWhenLight: Boolean,
    ) {
        ThemeHelper.isNightMode(this)
        val window = window
        if (dark) {
            // 状态栏文字暗色
            if (!translucentWhenLight) {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        } else if (!translucentWhenLight) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else if (!forceTransparentNavWhenLight) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        // Runs on every path, so the navigation bar becomes white_sm whatever flags were chosen.
        window.navigationBarColor = resources.getColor(R.color.white_sm);
    }


    /**
     * With the default true it takes the dark branch: light status-bar icons, fullscreen layout
     * and a light navigation bar. With false it sets the light status and navigation flags without
     * the fullscreen layout flag.
     */
    fun setWhiteBgAndBlackTextStatusBar(transparent: Boolean = true) {
        applyStatusBarStyle(
            dark = transparent,
            color = R.color.z_transparent,
            translucentWhenLight = false,
            forceTransparentNavWhenLight = false
        )
    }

    fun setBlueBgAndWhiteTextStatusBar() {
        // Passes dark and translucentWhenLight both true, so no flag branch runs and only the
        // navigation bar color changes.
        applyStatusBarStyle(
            dark = true,
            color = R.color.toolbar_blue_sm,
            translucentWhenLight = true,
            forceTransparentNavWhenLight = false
        )
    }


    fun setToolbar(
        @StringRes title: Int,
        @DrawableRes icon: Int,
        @ColorRes titleColor: Int,
    ) {
        // Resolves the string resource to text and delegates.
        setToolbar2(getText(title), icon, titleColor)
    }

    fun setToolbar2(
        title: CharSequence,
        @DrawableRes icon: Int,
        @ColorRes titleColor: Int,
    ) {
        // Installs the toolbar as the action bar, then sets its title, title color and navigation
        // icon. If the layout has no view with id toolbar, findViewById returns null and the
        // property access throws.
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).title = title
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(
            ResourcesCompat.getColor(resources, titleColor, null)
        )
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(icon)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

}
