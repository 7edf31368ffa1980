/*
 * Runs an action only once foreground location, background location and Wi-Fi are all available,
 * prompting for each missing one in turn. request stores the action in pendingCall and steps
 * through a small state machine kept in permissionState. While the activity is resumed, a network
 * callback watches for validated Wi-Fi and calls finishRequest, which closes any open dialogs and
 * runs the stored action. onPause unregisters that callback and drops the stored action, so a
 * request does not outlive the visible screen.
 */
package com.quavitia.tools.file.share.ui.p2p

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.action.kt.action.hasLocation
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.dialog.PermissionsDialog
import com.quavitia.tools.file.share.helper.build7
import com.quavitia.tools.file.share.helper.hasBackgroundLocation
import com.quavitia.tools.file.share.helper.requestBackgroundLocation
import com.quavitia.tools.file.share.helper.requestLocation
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.util.log.logV

open class WlanPermissionActivity : BaseManageActivity() {

    /**
     * 0 means prompts may be shown; 1 means a prompt is already out, so further requests are
     * ignored; 2 means the last prompt was declined, so the next request shows the explanation
     * dialog instead.
     */
    private var permissionState = 0

    private var permissionDialog: AlertDialog? = null

    private var wlanDialog: AlertDialog? = null

    private var pendingCall: Runnable? = null

    /**
     * When true, request runs the action at once and skips every check.
     */
    var isSendScan = false

    private var networkCallback: NetworkCallbackImpl? = null

    /**
     * Runs when validated Wi-Fi appears. The action runs only if all conditions hold, and
     * pendingCall is cleared either way. Because the callback can fire many times for one network,
     * this keeps the action from running more than once.
     */
    internal fun finishRequest() {
        if (PermissionsDialog.isWlanOpen(WlanPermissionActivity@ this)) {
            wlanDialog?.dismiss()
        }
        if (isHasPer()) {
            permissionDialog?.dismiss()
        }
        if (isHasPer()) {
            pendingCall?.run()
        }
        pendingCall = null
    }

    private fun onPermissionDialogPositive(
        activity: WlanPermissionActivity,
        call: Runnable,
        backPressed: Runnable,
        di: DialogInterface?,
        i: Int
    ) {
        // Resetting to 0 makes the follow-up request prompt again instead of reopening this
        // dialog.
        activity.permissionState = 0
        activity.request(call, backPressed)
        di?.dismiss()
    }

    private fun onPermissionDialogNegative(
        backPressed: Runnable,
        di: DialogInterface?,
        i: Int
    ) {
        backPressed.run()
        di?.dismiss()
    }

    /**
     * Called when the Wi-Fi dialog finishes. The re-entry happens only while the screen is
     * resumed. It then either runs the action, if Wi-Fi is now on, or, because the state is 2,
     * shows the explanation dialog.
     */
    private fun retryRequest(activity: WlanPermissionActivity, call: Runnable, backPressed: Runnable) {
        activity.permissionState = 2
        if (activity.lifecycle.currentState === Lifecycle.State.RESUMED) {
            activity.pendingCall = null
            activity.request(call, backPressed)
        }
    }

    /**
     * Picks the service by the reified type. Any type other than the three listed is ignored, and
     * action is never called for it.
     */
    @SuppressLint("ServiceCast")
    inline fun <reified T> Activity.getSystemService2(action: (T) -> Unit) {
        if (T::class.java == ConnectivityManager::class.java) {
            action(applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as T)
        } else if (T::class.java == WifiManager::class.java) {
            action(applicationContext.getSystemService(Context.WIFI_SERVICE) as T)
        } else if (T::class.java == WifiP2pManager::class.java) {
            action(applicationContext.getSystemService(Context.WIFI_P2P_SERVICE) as T)
        }
    }

    /**
     * Every condition must hold: with location granted but Wi-Fi off, this returns false.
     */
    fun isHasPer(): Boolean = hasLocation() && hasBackgroundLocation() && PermissionsDialog.isWlanOpen(this)

    override fun onPause() {
        super.onPause()
        (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let {
            if (networkCallback != null) {
                it.unregisterNetworkCallback(networkCallback!!)
                // Nulling action means a callback that is already in flight does nothing after the
                // pause.
                networkCallback?.action = null
                networkCallback = null
            }
        }
        pendingCall = null
    }

    override fun onResume() {
        super.onResume()
        // A new callback is made on each resume. finishRequest is scheduled in lifecycleScope,
        // which dispatches on the main thread, so dialogs are not touched from the callback's own
        // thread.
        networkCallback = NetworkCallbackImpl({
            lifecycleScope.launchWhenCreated {
                finishRequest()
            }
        })
        (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let {
            if (networkCallback != null) {
                // When build7() is true, only the default network is followed; otherwise an empty
                // request matches any network.
                if (build7()) {
                    it.registerDefaultNetworkCallback(networkCallback!!)
                } else {
                    @Suppress("DEPRECATION")
                    it.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback!!)
                }
            }
        }
    }

    // Reports when a validated Wi-Fi connection becomes available.
    class NetworkCallbackImpl(
        var action: ((Boolean) -> Unit)? = null)
        : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                action?.invoke(true)
            }
        }
    }

    fun request(call: Runnable, backPressed: Runnable) {
        // The stored action is replaced on each call, so only the latest request can run later
        // from finishRequest.
        pendingCall = call
        if (isHasPer() || isSendScan) {
            logV("request isHasPer??")
            pendingCall?.run()
            return
        } else if (permissionState == 2) {
            permissionDialog = AlertDialog.Builder(this)
                .setMessage(R.string.fenvaro_error_permissions)
                .setPositiveButton(R.string.ok_s_m) { di, i ->
                    onPermissionDialogPositive(this, call, backPressed, di, i)
                }
                .setNegativeButton(R.string.cancel_sm) { di, i ->
                    onPermissionDialogNegative(backPressed, di, i)
                }
                .show()
        } else if (permissionState == 1) {
            // A request is already in progress.
        } else {
            // State 1 is set before any prompt, so repeated taps while it is showing fall into the
            // empty branch above.
            permissionState = 1
            // The checks run in order: foreground location, then background location, then Wi-Fi.
            // A grant resets the state to 0 and re-enters request to check the next step. A denial
            // sets the state to 2 and, if the screen is resumed, re-enters request to show the
            // explanation.
            if (hasLocation()) {
                if (hasBackgroundLocation()) {
                    if (PermissionsDialog.isWlanOpen(this)) {
                        logV("request isWlanOpen??")
                        pendingCall?.run()
                        return
                    }
                    wlanDialog = PermissionsDialog.openWlan(this) {
                        retryRequest(this, call, backPressed)
                    }
                } else {
                    requestBackgroundLocation({
                        permissionState = 0
                        request(call, backPressed)
                    }, {
                        permissionState = 2
                        if (lifecycle.currentState === Lifecycle.State.RESUMED) {
                            pendingCall = null
                            request(call, backPressed)
                        }
                    })
                }
            } else {
                requestLocation({
                    permissionState = 0
                    request(call, backPressed)
                }, {
                    permissionState = 2
                    if (lifecycle.currentState === Lifecycle.State.RESUMED) {
                        pendingCall = null
                        request(call, backPressed)
                    }
                })
            }
        }
    }
}
