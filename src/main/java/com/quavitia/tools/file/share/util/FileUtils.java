/*
 * Maps absolute paths on shared storage to Storage Access Framework document URIs and performs
 * file operations through them, plus string helpers for names and suffixes. getStorageVolume finds
 * the volume id, getUriRoot builds the root URI for it, and getPathWithoutRootPath strips the
 * mount prefix. The getDocument…Uri methods then join the remaining segments onto that root. The
 * create, move, rename and Android Q existence methods resolve their File arguments through these
 * builders and pass the URIs to DocumentsContract or ContentResolver; a null URI makes them return
 * false or null without calling the provider.
 */
package com.quavitia.tools.file.share.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;


public class FileUtils {

    private static final String tag = "FileUtils";
    /**
     * Joins path segments inside the document id, so a relative path stays one encoded path
     * component instead of adding URI path levels.
     */
    private static final String encodedSlash = Uri.encode("/");

    public static String getUriRoot(String volume) {
        return "content://com.android.externalstorage.documents/tree/" + volume + "%3A/document/" + volume + "%3A";
    }

    /**
     * Returns primary for the primary shared volume and the volume UUID otherwise. Returns null
     * when the storage service or a volume holding the file is missing; getUuid may itself return
     * null.
     */
    @Nullable
    @TargetApi(Build.VERSION_CODES.N)
    public static String getStorageVolume(@NonNull Context context, @NonNull File file) {
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            return null;
        }
        StorageVolume volume = storageManager.getStorageVolume(file);
        if (volume == null) {
            return null;
        }
        return volume.isPrimary() ? "primary" : volume.getUuid();
    }

    private static void closeQuietly(AssetFileDescriptor afd) {
        if (afd == null) {
            return;
        }
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断文件是否存在
     */
    public static boolean isFileExists(@NonNull Context context, @NonNull Uri uri) {
        AssetFileDescriptor afd = null;
        try {
            afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd == null) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(afd);
        }
        return true;
    }

    /**
     * Removes the mount prefix by length, not by matching: 20 characters for /storage/emulated/0/,
     * or the length of /storage/<uuid>/, so the path must start with that prefix.
     * /storage/emulated/0/Download/a.txt gives Download/a.txt, and an unknown volume gives null.
     */
    public static String getPathWithoutRootPath(Context context, String path) {
        String volume = getStorageVolume(context, new File(path));
        if (volume == null) {
            return null;
        }
        StringBuilder filePath = new StringBuilder(path);
        if (volume.equals("primary")) {
            filePath.delete(0, "/storage/emulated/0/".length());
        } else {
            String currentVol = "/storage/" + volume + "/";
            filePath.delete(0, currentVol.length());
        }
        return filePath.toString();
    }



    /**
     * Drops the last dot and what follows, so report.tar.gz gives report.tar. Names without a dot
     * come back unchanged, and so does abc., because split discards the trailing empty part.
     */
    public static String getFileName(String pathName)
    {
        String regex = "\\.";
        String[] pathArray = pathName.split(regex);
        if (pathArray.length < 2) {
            return pathName;
        }
        String suffix = pathArray[pathArray.length - 1];
        StringBuilder sbName = new StringBuilder(pathName);
        int suffixLen = suffix.length() + 1;
        sbName.delete(pathName.length() - suffixLen, pathName.length());
        return sbName.toString();
    }

    /**
     * 获取文件后缀
     */
    public static String getFileSuffix(String pathName) {
        String regex = "\\.";
        String[] pathArray = pathName.split(regex);
        if (pathArray.length < 2) {
            return null;
        }
        String suffix = pathArray[pathArray.length - 1];
        return new StringBuilder(".").append(suffix).toString();
    }

    /**
     * Joins every segment but the last onto the volume root: the first goes directly after the
     * encoded colon and later ones after the encoded slash. So /storage/emulated/0/Download/a.txt
     * yields the root plus Download, and a file at the volume root yields the root alone. Returns
     * null unless DocumentsContract accepts the result as a document URI.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Uri getDocumentParentUriFromPath(Context context, String absolutePath) {
        String vol = getStorageVolume(context, new File(absolutePath));
        if (vol == null) {
            return null;
        }
        String uriRoot = getUriRoot(vol);
        String filePath = getPathWithoutRootPath(context, absolutePath);
        if (filePath == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(filePath);
        String[] split = builder.toString().split("/");
        builder.delete(0, builder.toString().length());
        builder.append(uriRoot);
        for (int i = 0,length = split.length; i < length; i++) {
            if (i == length - 1) {
                continue;
            }
            String currentPart = split[i];
            if (i != 0) {
                builder.append(encodedSlash);
            }
            builder.append(currentPart);
        }
        Uri parentUri = Uri.parse(builder.toString());
        if (DocumentsContract.isDocumentUri(context, parentUri)) {
            return parentUri;
        }
        return null;
    }

    /**
     * Same as the parent variant but keeps every segment, so Download/a.txt ends in
     * primary%3ADownload%2Fa.txt.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Uri getDocumentUriFromPath(Context context, String absolutePath) {
        String vol = getStorageVolume(context, new File(absolutePath));
        if (vol == null) {
            return null;
        }
        String uriRoot = getUriRoot(vol);
        String filePath = getPathWithoutRootPath(context, absolutePath);
        if (filePath == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(filePath);
        String[] split = builder.toString().split("/");
        builder.delete(0, builder.toString().length());
        builder.append(uriRoot);
        for (int i = 0,length = split.length; i < length; i++) {
            String currentPart = split[i];
            if (i != 0) {
                builder.append(encodedSlash);
            }
            builder.append(currentPart);
        }
        Uri documentUri = Uri.parse(builder.toString());
        if (DocumentsContract.isDocumentUri(context, documentUri)) {
            return documentUri;
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Uri getDocumentUriFromFile(Context context, File file) {
        return getDocumentUriFromPath(context, file.getPath());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Uri getDocumentParentUriFromFile(Context context, File file) {
        return getDocumentParentUriFromPath(context, file.getPath());
    }

    /**
     * Throws IllegalStateException when there is no resolver or directory is not on disk, and
     * returns false when directory has no document URI. Otherwise it returns true only if the
     * provider returns a URI for the new child; an IOException from createDocument reaches the
     * caller.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean createFile(@NonNull Context context, String mimeType, @NonNull File directory, @NonNull String displayName)
            throws IllegalStateException, IOException {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            throw new IllegalStateException("ContentResolver is null");
        }
        if (!directory.exists()) {
            throw new IllegalStateException("ParentFile is not found");
        }
        Uri documentUri = getDocumentUriFromFile(context, directory);
        if (documentUri != null) {
            Uri createUri = DocumentsContract.createDocument(contentResolver, documentUri, mimeType, displayName);
            return createUri != null;
        }
        return false;
    }

    /**
     * Same checks as createFile, using the directory MIME type, but a provider IOException is
     * caught and reported as false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean createDirctory(@NonNull Context context, @NonNull File directory, @NonNull String displayName)
            {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            throw new IllegalStateException("ContentResolver is null");
        }
        if (!directory.exists()) {
            throw new IllegalStateException("ParentFile is not found");
        }
        Uri documentUri = getDocumentUriFromFile(context, directory);
        if (documentUri != null) {
            try {
                Uri create = DocumentsContract.createDocument(contentResolver, documentUri, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
                if (create != null) {
                    return true;
                }
            } catch (IOException ignored) {

            }
        }
        return false;
    }

    /**
     * moveDocument needs three URIs: the source document, its current parent and the target
     * directory. If any cannot be built, the file is left alone and null is returned. A missing
     * source throws FileNotFoundException before any URI is built.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static Uri moveFile(@NonNull Context context, @NonNull File srcFile, @NonNull File dstParent)
            throws IOException, IllegalStateException {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            throw new IllegalStateException("ContentResolver is null");
        }
        if (!srcFile.exists()) {
            throw new FileNotFoundException("File not found");
        }
        Uri documentUri = getDocumentUriFromFile(context, srcFile);
        Uri documentParentUri = getDocumentParentUriFromFile(context, srcFile);
        Uri documentParentUri2 = getDocumentUriFromFile(context, dstParent);
        if (documentUri == null || documentParentUri == null || documentParentUri2 == null) {
            return null;
        }
        return DocumentsContract.moveDocument(contentResolver, documentUri, documentParentUri, documentParentUri2);
    }

    /**
     * Returns the URI the provider reports for the renamed document, or null when srcFile has no
     * document URI.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static Uri renameFile(@NonNull Context context, @NonNull File srcFile, @NonNull String displayName)
            throws IOException, IllegalStateException {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            throw new IllegalStateException("ContentResolver is null");
        }
        Uri documentUri = getDocumentUriFromFile(context, srcFile);
        if (documentUri != null) {
            return DocumentsContract.renameDocument(contentResolver, documentUri, displayName);
        }
        return null;
    }

    /**
     * Never overwrites: it renames only when the source exists and the destination does not.
     * renameTo can still return false, for example across file systems.
     */
    public static boolean moveFile(File srcFile, File dstFile) {
        if (srcFile.exists() && !dstFile.exists()) {
            return srcFile.renameTo(dstFile);
        }
        return false;
    }

    /**
     * From Android Q, a file counts as present only if it maps to a document URI the provider can
     * open for reading, and any exception gives false. Older versions use File.exists.
     */
    public static boolean isFileExists(@NonNull Context context, @NonNull File srcFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Uri documentUri = getDocumentUriFromFile(context, srcFile);
            if (documentUri == null) {
                return false;
            }
            AssetFileDescriptor afd = null;
            try {
                afd = context.getContentResolver().openAssetFileDescriptor(documentUri, "r");
                if (afd == null) {
                    return false;
                }

            } catch (Exception e) {
                srcFile.getPath();
                return false;
            } finally {
                closeQuietly(afd);
            }
            return true;
        }
        return srcFile.exists();
    }
}
