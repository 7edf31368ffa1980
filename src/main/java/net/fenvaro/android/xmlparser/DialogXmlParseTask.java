/*
 * Gets a list of GiftEntity by parsing an XML file. When the network is up it fetches params[0]
 * and saves the stream to disk. It then parses the saved copy with GiftXmlParser, or the
 * previously saved copy when the download stream is null or the device is offline. onPostExecute
 * hands a non-null list to the listener once. On a null result it switches PromotionSDK's static
 * host settings and restarts loading through loadAppInfo. The IS_AMAZON flag limits this to a
 * single retry.
 */
package net.fenvaro.android.xmlparser;

import android.app.Application;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import net.fenvaro.android.xmlparser.utils.NetworkUtils;

public class DialogXmlParseTask extends AsyncTask<String, String, ArrayList<GiftEntity>> {

    private Application application;
    private String filesDir;
    private String directory;
    private String fileName;
    private int type;

    /**
     * A soft reference, so the listener can be collected before the task finishes, and
     * onPostExecute then skips delivery.
     */
    private SoftReference<LoadAppInfoListener> listenerRef;

    public DialogXmlParseTask(Application application, String directory, String filename, int type, LoadAppInfoListener listener) {
        // filesDir defaults to the application's files directory path.
        this(application, application.getFilesDir().getPath(), directory, filename, type, listener);
    }

    public DialogXmlParseTask(Application application, String filesDir, String directory, String filename, int type, LoadAppInfoListener listener) {
        this.application = application;
        this.filesDir = filesDir;
        this.directory = directory;
        this.fileName = filename;
        this.type = type;
        listenerRef = new SoftReference<>(listener);
    }

    @Override
    public ArrayList<GiftEntity> doInBackground(String... params) {
        ArrayList<GiftEntity> result = null;
        try {
            InputStream inputStream;
            // Paths are joined without a separator, so "/data/files" plus "gift.xml" gives
            // "/data/filesgift.xml"; one of the two values must supply the slash.
            File myFile = new File(this.filesDir + this.fileName);
            if (NetworkUtils.isNetworkConnected(application.getApplicationContext())) {
                inputStream = HttpService.getStream(params[0], null, 1);
                if (inputStream != null) {
                    saveStream(filesDir + this.fileName, inputStream);
                    inputStream.close();

                    // Parsing reads the saved copy rather than the network stream; if saving
                    // failed and no earlier file exists, FileInputStream throws and the result
                    // stays null.
                    inputStream = new FileInputStream(myFile);
                    result = new GiftXmlParser(application.getApplicationContext(), type).parse(inputStream);
                    inputStream.close();
                } else if (myFile.exists()) {
                    inputStream = new FileInputStream(myFile);
                    result = new GiftXmlParser(application.getApplicationContext(), type).parse(inputStream);
                    inputStream.close();
                }
            } else if (myFile.exists()) {
                inputStream = new FileInputStream(myFile);
                result = new GiftXmlParser(application.getApplicationContext(), type).parse(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
            // Any failure leaves result null, which sends onPostExecute into the fallback branch.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onPostExecute(ArrayList<GiftEntity> giftEntities) {
        if (giftEntities != null) {
            if (listenerRef.get() != null) {
                listenerRef.get().onAppInfoLoaded(giftEntities);
                // Clearing the reference means a later execution of this instance delivers
                // nothing.
                listenerRef.clear();
            }
        } else if(!PromotionSDK.IS_AMAZON){
            // Retry once against the fallback host
            PromotionSDK.IS_AMAZON = true;
            PromotionSDK.BASE_URL = PromotionSDK.BASE_URL_ALI;
            // IS_AMAZON is set before this call, so if the retry also returns null neither branch
            // runs and loading stops; the listener passed may already be null.
            PromotionSDK.loadAppInfo(application,this.filesDir,listenerRef.get(),null);
        }
    }

    private void saveStream(String filePath, InputStream stream) {
        // Only directory is created, while the file written is filesDir plus fileName, so that
        // path's parent must already exist or opening the stream fails.
        File cacheDir = new File(directory);
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                System.out.println("Unable to create external cache directory");
            }
        }
        File cacheFile = new File(filePath);
        File tmpFile = new File(filePath + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFile);
            int i;
            while ((i = stream.read()) != -1) {
                fos.write(i);
            }
            fos.flush();
            fos.close();
            // Setting fos to null keeps the finally block from closing the stream a second time.
            fos = null;
            // Writing goes to a ".tmp" file renamed over the cache file; if the rename or the copy
            // fails the temp file is deleted, and any earlier cache file remains.
            if (!tmpFile.renameTo(cacheFile)) {
                tmpFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            tmpFile.delete();
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    }


}
