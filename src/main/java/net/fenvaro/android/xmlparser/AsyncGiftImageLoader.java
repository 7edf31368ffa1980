package net.fenvaro.android.xmlparser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Loads a gift's icon: from the cache directory at once when it is there, else downloads it in
 * the background, caches it and hands it to the callback on the main thread.
 */
public class AsyncGiftImageLoader {
    public interface ImageCallback {
        void imageLoaded(String imageUrl, Bitmap bitmap);
    }

    public Bitmap loadImage(String dir, GiftEntity gift, ImageCallback callback) {
        final String url = gift.getIconUrl();
        if (url == null || url.isEmpty()) {
            return null;
        }
        final File file = new File(dir, Integer.toHexString(url.hashCode()) + ".png");
        if (file.exists()) {
            Bitmap cached = BitmapFactory.decodeFile(file.getPath());
            if (cached != null) {
                return cached;
            }
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = HttpService.getStream(url, null, 1)) {
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        file.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap result = bitmap;
            if (result != null && callback != null) {
                main.post(() -> callback.imageLoaded(url, result));
            }
        }).start();
        return null;
    }
}
