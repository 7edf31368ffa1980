/*
 * Holds two static values that the FTP code reads from anywhere instead of passing them around;
 * both start null and last as long as the process.
 */
package com.quavitia.tools.file.share.ui.ftp.helper;

import android.app.Application;

/**
 * State shared by the FTP screen, FTPServerService and the served file tree: the application
 * context and the last error the service met.
 */
public class Globals {
    private static Application context;
    private static String lastError;

    public static Application getContext() {
        return context;
    }

    public static void setContext(Application context) {
        // A null argument is ignored, so once a context is set it can only be replaced by another
        // one, never cleared.
        if (context != null) {
            Globals.context = context;
        }
    }

    public static String getLastError() {
        return lastError;
    }

    public static void setLastError(String lastError) {
        Globals.lastError = lastError;
    }
}
