/*
 * Loads a bitmap for a local file path, downloading it from a URL first when needed. A task first
 * checks a process-wide cache of soft references keyed by the file path. Otherwise it decodes the
 * file, and if that yields nothing it downloads the URL into the file and decodes again. The
 * result is cached and then handed once to the Callback in onPostExecute on the main thread.
 */
package net.fenvaro.android.xmlparser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncImageLoader {

    public interface Callback {
        void onImageLoaded(Bitmap b);
    }

    /**
     * Soft references let the GC reclaim cached bitmaps under memory pressure, and synchronizedMap
     * makes each single call safe across concurrent tasks.
     */
    private static Map<String, SoftReference<Bitmap>> cache =
            Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    public static Map getCache() {
        return cache;
    }

    public static class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {

        private Callback listener;

        public ImageDownloadTask(Callback listener) {
            this.listener = listener;
        }

        private void downloadFile(String ImageURL, String fileName) {
            File file = new File(fileName);
            InputStream is = null;
            try {
                URL url = new URL(ImageURL);
                URLConnection conn = url.openConnection();
                is = conn.getInputStream();
                // Bytes go to fileName plus ".tmp", e.g. "/c/a.png.tmp", and are renamed only
                // after a complete copy, so an interrupted download never leaves a partial file at
                // fileName.
                OutputStream os = new FileOutputStream(fileName + ".tmp");
                byte[] buff = new byte[1024];
                int c;
                while ((c = is.read(buff)) != -1) {
                    os.write(buff, 0, c);
                }
                os.close();
                File temp = new File(fileName + ".tmp");
                temp.renameTo(file);
            } catch (Exception e) {
                // Errors are swallowed here; the caller sees them only as a null from the
                // following loadBitmap.
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Returns null when the file is missing, cannot be decoded, or does not fit in memory.
         */
        private Bitmap loadBitmap(String fileName) {
            Bitmap bitmap = null;
            if (new File(fileName).exists()) {
                try {
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(fileName, bfOptions);
                } catch (OutOfMemoryError error) {
                    // Leave the bitmap null when it does not fit in memory
                }
            }
            return bitmap;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            // params[0] is the local file path and cache key, and params[1] is the URL.
            if (getCache().containsKey(params[0])) {
                SoftReference<Bitmap> ref = (SoftReference<Bitmap>) getCache().get(params[0]);
                Bitmap bm = null;
                if (ref != null) {
                    bm = ref.get();
                }
                if (bm != null) {
                    return bm;
                }
                // A cleared reference, or a cached null, removes the entry and falls through to a
                // fresh load.
                getCache().remove(params[0]);
            }
            Bitmap bm = loadBitmap(params[0]);

            if (bm == null) {
                downloadFile(params[1], params[0]);
                bm = loadBitmap(params[0]);
            }
            // A null result is cached too; the next lookup finds get() null, removes the entry and
            // retries.
            getCache().put(params[0], new SoftReference<Bitmap>(bm));
            return bm;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            if (listener != null) {
                listener.onImageLoaded(result);
                // Nulling the listener limits delivery to at most one call.
                listener = null;
            }
        }
    }

    public static void loadImage(String ImageURL, String fileName, Callback listener) {
        ImageDownloadTask t = new ImageDownloadTask(listener);
        // The argument order must be fileName then ImageURL to match the indices read in
        // doInBackground; each call runs on a newly created cached thread pool.
        t.executeOnExecutor(Executors.newCachedThreadPool(), fileName, ImageURL);
    }
}
