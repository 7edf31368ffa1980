/*
 * Provides the prompts and settings shortcuts for Bluetooth, Wi-Fi and the write-system-settings
 * permission. The two dialog builders create an AlertDialog, show it at once and return it. Each
 * button is wired to a private helper that dismisses the dialog and then either starts a system
 * settings screen or runs the caller's cancel callback. The static checks read the current
 * Bluetooth, Wi-Fi and write-settings state, and no state is shared between calls.
 */
package com.quavitia.tools.file.share.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.quavitia.tools.file.share.R;
import com.quavitia.tools.file.share.helper.KotlinActionKt;

public class PermissionsDialog {
    /**
     * 申请修改系统设置权限
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static Dialog applyChangeSetting(Activity ctx) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.hint_need_per_);
        builder.setMessage(R.string.modify_system_setting_sm);
        builder.setPositiveButton(R.string.ok_s_m, (dialog, which) -> openWriteSettings(ctx, dialog, which));
        builder.setNegativeButton(R.string.cancel_sm, (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        // The dialog is shown before it is returned, so the caller gets a visible dialog it can
        // dismiss later.
        final Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static void openWriteSettings(Activity ctx, DialogInterface dialog, int which) {
        // The prompt is dismissed first, so it is already gone when the user comes back from the
        // settings screen.
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // Builds a URI of the form package:<this app's package name> so the settings screen opens
        // this app's write-settings toggle.
        intent.setData(Uri.parse(new StringBuilder("package:").append(ctx.getPackageName()).toString()));
        // The result arrives in ctx's onActivityResult under request code 10086, where
        // isHasChangeSetting can read the new state.
        ctx.startActivityForResult(intent, 10086);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * 请求开启蓝牙
     *
     * @param ctx
     */
    public static void openBluSetting(Context ctx) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // NEW_TASK lets this start from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Failures are only printed, so the caller gets no signal that the request could not be
        // shown.
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开蓝牙设置页面
     *
     * @param ctx
     */
    public static void openWifiSetting(Context ctx) {
        Intent i = new Intent();
        // Opens the system Bluetooth settings screen, with the same NEW_TASK flag and exception
        // handling as openBluSetting.
        i.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开蓝牙检查
     *
     * @param ctx
     * @return
     */
    public static boolean isHasBlue(Context ctx) {
        Boolean result;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth support, so the result is
        // false.
        if (null == bluetoothAdapter) {
            result = false;
        } else {
            // If Bluetooth is off, this calls enable(), so the check also switches Bluetooth on.
            // enable() reports that the switch-on has started, not that it has finished.
            result = bluetoothAdapter.isEnabled() ? true : bluetoothAdapter.enable();
        }
        return result;
    }

    /**
     * Wlan是否已启用
     */
    public static boolean isWlanOpen(Activity ctx) {
        Boolean result;
        // The WifiManager is looked up through the application context rather than the activity.
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (null == wifiManager) {
            result = false;
        } else {
            result = wifiManager.isWifiEnabled();
        }
        return result;
    }

    /**
     * 是否允许系统设置
     */
    public static boolean isHasChangeSetting(Activity ctx) {
        // When build6() is true, the answer comes from Settings.System.canWrite. Otherwise the
        // permission counts as granted and true is returned.
        if (KotlinActionKt.build6()) {
            return Settings.System.canWrite(ctx.getApplicationContext());
        } else {
            return true;
        }
    }

    /**
     * 启动WIFI请求
     */
    public static AlertDialog openWlan(Activity ctx, Runnable cancel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.hint_need_per_);
        builder.setMessage(R.string.open_wifi_setting_sm);
        builder.setPositiveButton(R.string.ok_s_m, (dialogInterface, i) -> openWifiSettingsAndDismiss(ctx, dialogInterface, i));
        // cancel runs before the dialog is dismissed, and it must be non-null or the click throws.
        builder.setNegativeButton(R.string.cancel_sm, (dialogInterface, i) -> runAndDismiss(cancel, dialogInterface, i));
        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static void openWifiSettingsAndDismiss(Activity ctx, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // This is launched from the Activity itself, so no NEW_TASK flag is set, and the launch is
        // not wrapped in a try/catch.
        ctx.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    private static void runAndDismiss(Runnable cancel, DialogInterface dialogInterface, int i) {
        cancel.run();
        dialogInterface.dismiss();
    }
}
