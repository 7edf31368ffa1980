/*
 * onCreate stores the Application in Globals, where the file system and the static helpers find a
 * context. onStartCommand picks a port, then builds and starts the server with
 * AnonymousUserManager and FtpFileSystemFactory, keeping it in the static server field. Errors
 * during start are stored with Globals.setLastError, and the service stops itself. onDestroy
 * clears the field and stops the server.
 */
package com.quavitia.tools.file.share.ui.ftp;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.quavitia.tools.file.share.ui.ftp.helper.AnonymousUserManager;
import com.quavitia.tools.file.share.ui.ftp.helper.FtpFileSystemFactory;
import com.quavitia.tools.file.share.ui.ftp.helper.Globals;
import com.quavitia.tools.file.share.ui.ftp.helper.UiUpdater;

import net.fenvaro.android.xmlparser.application.AbstractApplication;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

/**
 * Serves FtpFile.getFtpRoot() over FTP to computers on the same Wi-Fi. Started and stopped by
 * Intent from FTPFragment; the screens ask the static members for its state and are told of
 * changes through UiUpdater.
 */
public class FTPServerService extends Service {
    /** Asked for first; another free port is taken when it is busy. */
    public static final int DEFAULT_PORT = 2121;

    /**
     * volatile, so a read from any thread sees the latest server and port.
     */
    private static volatile FtpServer server;
    private static volatile int port = DEFAULT_PORT;

    public static boolean isRunning() {
        FtpServer s = server;
        return s != null && !s.isStopped();
    }

    public static int getPort() {
        return port;
    }

    /**
     * Falls back to the context Globals got in onCreate. When neither is set it returns null, and
     * callers then answer false or null.
     */
    private static Context context() {
        Application app = AbstractApplication.getApplication();
        if (app == null) {
            app = Globals.getContext();
        }
        return app;
    }

    public static boolean isWifiEnabled() {
        Context ctx = context();
        if (ctx == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * The address the device has on the Wi-Fi network it is connected to, or null.
     */
    public static InetAddress getWifiIp() {
        Context ctx = context();
        if (ctx == null || !isWifiEnabled()) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // WifiInfo gives the address as an int with the first octet in its lowest byte, and 0 when
        // there is none. So 0x0101A8C0 gives the bytes C0 A8 01 01, which is 192.168.1.1.
        byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static int freePort() {
        // DEFAULT_PORT is used when a test socket can bind it, and that socket is closed again
        // before the FTP listener binds. Otherwise port 0 lets the system choose a free port, read
        // back from the socket. If that also fails, DEFAULT_PORT is returned.
        try (ServerSocket socket = new ServerSocket(DEFAULT_PORT)) {
            socket.setReuseAddress(true);
            return DEFAULT_PORT;
        } catch (IOException e) {
            try (ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            } catch (IOException e2) {
                return DEFAULT_PORT;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Globals.setContext(getApplication());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Further start intents while the server runs build nothing and only refresh the screens.
        if (!isRunning()) {
            try {
                // port is set before the server starts, so getPort already holds it when isRunning
                // turns true.
                port = freePort();
                ListenerFactory listenerFactory = new ListenerFactory();
                listenerFactory.setPort(port);
                FtpServerFactory serverFactory = new FtpServerFactory();
                serverFactory.addListener("default", listenerFactory.createListener());
                serverFactory.setUserManager(new AnonymousUserManager());
                serverFactory.setFileSystem(new FtpFileSystemFactory());
                FtpServer ftpServer = serverFactory.createServer();
                ftpServer.start();
                server = ftpServer;
            } catch (Exception e) {
                Globals.setLastError(e.toString());
                // stopSelf leads to onDestroy, which refreshes the screens again while server is
                // still null.
                stopSelf();
            }
        }
        UiUpdater.updateClients();
        // START_STICKY has the system recreate the service after it is killed. The intent is not
        // read, so a null one does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FtpServer ftpServer = server;
        // The field is cleared before stop, so isRunning reports false at once.
        server = null;
        if (ftpServer != null) {
            ftpServer.stop();
        }
        UiUpdater.updateClients();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: the service offers no binding.
        return null;
    }
}
