/*
 * Two static hooks that read the context from Globals and silently do nothing when it or the path
 * is null, for example before the application has called Globals.setContext.
 */
package com.quavitia.tools.file.share.ui.ftp.helper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

/**
 * Tells the media store about files an FTP client added or deleted, so galleries and the app's
 * own lists see the change.
 */
public class Util {

    public static void newFileNotify(String path) {
        Context context = Globals.getContext();
        if (context == null || path == null) {
            return;
        }
        // Asks the media scanner to index this one path with no mime type and no completion
        // callback, so the call returns before the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void deletedFileNotify(String path) {
        Context context = Globals.getContext();
        if (context == null || path == null) {
            return;
        }
        try {
            // Removes the media store rows whose DATA column equals the path exactly; a failure is
            // only printed, so the FTP operation that called this goes on.
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
