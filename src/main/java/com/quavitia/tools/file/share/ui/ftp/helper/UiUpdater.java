/*
 * Keeps a registry of Handlers and broadcasts an empty message to all of them. Every access locks
 * the same list, so registering, removing and broadcasting from different threads never
 * interleave.
 */
package com.quavitia.tools.file.share.ui.ftp.helper;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Handlers of the screens that show the FTP service's state. updateClients sends each of them
 * what=0 whenever the service starts or stops.
 */
public class UiUpdater {
    private static final List<Handler> clients = new ArrayList<>();

    public static void registerClient(Handler client) {
        synchronized (clients) {
            // Null and repeated Handlers are skipped, so each registered Handler gets exactly one
            // message per broadcast.
            if (client != null && !clients.contains(client)) {
                clients.add(client);
            }
        }
    }

    public static void unregisterClient(Handler client) {
        synchronized (clients) {
            clients.remove(client);
        }
    }

    public static void updateClients() {
        synchronized (clients) {
            for (Handler client : clients) {
                // The message is only queued here; each Handler handles it later on the thread of
                // its own Looper.
                client.sendEmptyMessage(0);
            }
        }
    }
}
