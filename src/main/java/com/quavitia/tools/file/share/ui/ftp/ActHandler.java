/*
 * Handler that passes messages to a HandleMsg callback only while its Activity is alive and not
 * finishing. It holds the Activity through a weak reference so queued messages do not keep it in
 * memory.
 */
package com.quavitia.tools.file.share.ui.ftp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ActHandler extends Handler {
    private WeakReference<Activity> activityRef;
    private HandleMsg handler;

    public ActHandler(Activity activity, HandleMsg handleMsg) {
        activityRef = new WeakReference<>(activity);
        this.handler = handleMsg;
    }

    @Override
    public void handleMessage(Message msg) {
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            /*会在activity销毁的时候清空所有消息*/
            removeCallbacksAndMessages(null);
        } else {
            handler.handleMessage(msg);
        }
    }
    public interface HandleMsg{
        void handleMessage(Message msg);
    }
}
