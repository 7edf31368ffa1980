/*
 * Shows and removes one ongoing progress notification, built from a custom RemoteViews layout and
 * identified by the id passed to the constructor. On Android O and later that id is also the
 * notification channel id, and the channel name is derived from it. showNotifyView cancels any
 * notification with the id, then rebuilds and posts it, so each progress update replaces the
 * previous one; hintNotifyView only cancels. Two static helpers check whether notifications are
 * enabled and open the notification settings screen.
 */
package com.quavitia.tools.file.share.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavitia.tools.file.share.R;

public class NotifyUtils {

    private int notifyId;

    private String channelName;
    private Class targetClass;

    /**
     * For id 7, the channel id becomes "7" and its name "7Name". startClass is the activity opened
     * when a clickable notification is tapped.
     */
    public NotifyUtils(int id, Class startClass) {
        this.notifyId = id;
        this.channelName = notifyId + "Name";
        this.targetClass = startClass;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public static boolean isNotificationEnabled(Context context) {

        NotificationManagerCompat manager = NotificationManagerCompat.from(context.getApplicationContext());
        boolean isOpened = manager.areNotificationsEnabled();
        return isOpened;
    }

    public static void openPush(Activity activity) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
            activity.startActivity(intent);
        } else {
            SettingsCompat.openSettings(activity);
        }
    }

    public void hintNotifyView(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notifyId);
        }
    }

    public Notification showNotifyView(Context ctx, int progress, String message, boolean isClickable) {

        hintNotifyView(ctx);
        Notification note;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.layout_notification_p2p);
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setSmallIcon(R.drawable.ftp_icon_selector);
        builder.setContent(views);
        builder.setContentTitle(ctx.getString(R.string.app_name_sm));
        views.setTextViewText(R.id.tv_status_p2p_notify, ctx.getString(R.string.app_name_sm));
        // The progress bar maximum is 100, so progress is expected as a percentage from 0 to 100.
        views.setProgressBar(R.id.pb_sf_p2p_notify, 100, progress, false);
        if (isClickable) {
            Intent intent = new Intent(ctx, targetClass);
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
            // FLAG_UPDATE_CURRENT reuses the existing intent with request code 12 rather than
            // creating another.
            PendingIntent p = PendingIntent.getActivity(ctx, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ll_notify_click, p);
        }
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String notificationChannelID = notifyId + "";
            NotificationChannel channel = new NotificationChannel(notificationChannelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // A silent channel keeps frequent progress updates from playing a sound. Creating a
            // channel that already exists does not reset its settings.
            channel.setSound(null, null);
            builder.setChannelId(notificationChannelID);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        note = builder.build();
        // The ongoing and no-clear flags keep the user from swiping or clearing the notification,
        // so only hintNotifyView removes it.
        note.flags = note.flags | Notification.FLAG_ONGOING_EVENT;
        note.flags |= Notification.FLAG_NO_CLEAR;
        if (notificationManager != null) {
            notificationManager.notify(notifyId, note);
        }
        return note;
    }
}
