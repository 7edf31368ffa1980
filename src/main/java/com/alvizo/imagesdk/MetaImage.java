/*
 * Wraps a native picture, held as the long handle _picture, together with a lazily filled Java
 * Bitmap cache in _bitmap. Most constructors build the native picture with create from a bitmap
 * and a metadata Bundle read from a file path or Uri. The copy constructor duplicates another
 * instance's handle, and one constructor adopts a raw handle. The native getters and setters all
 * act on that handle. getBitmap fills the cache from createBitmap, while setBitmap and
 * recycleBitmap clear it and update the native side, and finalize releases the handle.
 */
package com.alvizo.imagesdk;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Contains original Bitmap and some meta data of this bitmap
 */
public class MetaImage extends Anchor {
    /**
     * Codes for setColorHint and getColorHint; the ColorHint IntDef limits callers to these four
     * values through lint only, because SOURCE retention drops it from the class file.
     */
    public final static int COLOR_UNDEFINED = 0;
    public final static int COLOR_1BIT = 1;
    public final static int COLOR_MONO = 2;
    public final static int COLOR_RGBA = 3;

    @IntDef({COLOR_UNDEFINED, COLOR_1BIT, COLOR_MONO, COLOR_RGBA})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ColorHint {}

    /**
     * ExifNormal through ExifRotate270 match values 1 to 8 of the Exif orientation tag, and
     * ExifUndefined 0 lies outside that range.
     */
    public final static int ExifInvalid = -1; // Not defined in Exif specification
    public final static int ExifUndefined = 0x00;
    public final static int ExifNormal = 0x01;
    public final static int ExifFlipHorizontal = 0x02;
    public final static int ExifRotate180 = 0x03;
    public final static int ExifFlipVertical = 0x04;
    public final static int ExifTranspose = 0x05;
    public final static int ExifRotate90 = 0x06;
    public final static int ExifTransverse = 0x07;
    public final static int ExifRotate270 = 0x08;

    @IntDef({ExifInvalid, ExifUndefined, ExifNormal, ExifFlipHorizontal, ExifRotate180,
            ExifFlipVertical, ExifTranspose, ExifRotate90, ExifTransverse, ExifRotate270})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExifOrientation {}

    @Keep
    public final long _picture;

    /**
     * Can be null while the native side still holds an image; getBitmap fills it on demand.
     */
    @Keep
    public Bitmap _bitmap;

    /**
     * Returns the handle of a new native picture; the constructors that take a Bitmap all go
     * through here.
     */
    public final native long create(@NonNull Bitmap bitmap, @NonNull Bundle bundle);
    public static native long duplicate(long pPicture);
    public static native void destroy(long pPicture);

    public final native int getDevice();
    public final native void setDevice(int device);
    public final native int getFlash();
    public final native void setFlash(int flash);

    public native int getExifOrientation();
    public native void setExifOrientation(@ExifOrientation int exifOrientation);

    public native int getIso();
    public native void setIso(int iso);

    public native void setColorHint(@ColorHint int colorHint);
    public native int getColorHint();

    public native boolean getStrongShadows();
    public native void setStrongShadows(boolean strongShadows);

    public native Bitmap createBitmap();
    public final native boolean hasBitmap();
    public final native void replaceBitmap(Bitmap bitmap);

    public native int getPageNumber();
    public native void setPageNumber(int pageNum);
    public native Uri getMetadataUri();
    public native void setMetadataUri(Uri metadataUri);

    public native Bitmap displayBitmap();

    public MetaImage(Bitmap bitmap, String metadataPath) {
        super(ImageSdkLibrary.a());
        try {
            // The metadata Bundle comes from ImageSdkLibrary.a for the given file; an
            // ImageSdkException from either call is rethrown as IllegalStateException with the
            // same message and cause.
            _picture = create(bitmap, ImageSdkLibrary.a(new File(metadataPath)));
        } catch (ImageSdkException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Deprecated
    public MetaImage(Bitmap bitmap, ContentResolver cr, Uri uri) {
        super(ImageSdkLibrary.a());
        try {
            // Metadata is read through the library's own context rather than through the resolver
            // argument.
            _picture = create(bitmap, ImageSdkLibrary.a(ImageSdkLibrary.getContext(), uri));
        } catch (ImageSdkException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public MetaImage(Bitmap bitmap, Context ctx, Uri uri) {
        super(ImageSdkLibrary.a());
        try {
            _picture = create(bitmap, ImageSdkLibrary.a(ctx, uri));
        } catch (ImageSdkException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public MetaImage(@NonNull MetaImage picture) {
        super(picture);

        try {
            // The copy gets the handle returned by duplicate, not picture._picture, because each
            // instance's finalize destroys whatever handle it holds; _bitmap is not copied, so the
            // copy's getBitmap calls createBitmap itself.
            _picture = duplicate(picture._picture);
        } catch (ImageSdkException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Keep
    public MetaImage(long picture) {
        super(ImageSdkLibrary.a());
        // Takes ownership of an existing handle: this instance's finalize will destroy it, so the
        // caller must not destroy it as well.
        this._picture = picture;
    }

    public MetaImage(Bitmap b) {
        super(ImageSdkLibrary.a());
        // The empty Bundle carries no metadata, and unlike the other constructors an exception
        // from create propagates unwrapped.
        _picture = create(b, new Bundle());
    }

    public enum DevicePlatform {
        DevicePlatformUnknown,
        DevicePlatformPhone4,
        DevicePlatformPhone4S,
        DevicePlatformPhone5,
        DevicePlatformPad,
        DevicePlatformAndroid
    }

    // The native device code is the ordinal of DevicePlatform
    public DevicePlatform getDevicePlatform() {
        // For example, a native code of 5 gives DevicePlatformAndroid, and any code outside 0 to 5
        // throws ArrayIndexOutOfBoundsException.
        return DevicePlatform.values()[getDevice()];
    }

    public void setDevicePlatform(DevicePlatform device) {
        setDevice(device.ordinal());
    }

    public enum FlashMode {
        FM_Undefined,
        FM_NotFired,
        FM_Fired
    }

    // The native flash code is the ordinal of FlashMode
    public FlashMode getFlashMode() {
        // For example, 2 gives FM_Fired; a code outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return FlashMode.values()[getFlash()];
    }

    public void setFlashMode(FlashMode flash) {
        setFlash(flash.ordinal());
    }

    public static Bitmap safeGetBitmap(@Nullable MetaImage image) {
        // A non-null image may call createBitmap through getBitmap when its cache is empty.
        return image != null ? image.getBitmap() : null;
    }

    @Deprecated
    public static MetaImage safeRecycleBitmap(@Nullable MetaImage image, @Nullable MetaImage except) {
        // For image A and except B, A is recycled and B is returned; when both are the same object
        // nothing is recycled, and except is returned in every case.
        if (image != null && image != except) {
            image.recycleBitmap();
        }
        return except;
    }

    @Deprecated
    public void ensureBitmapMutable() {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isMutable()) {
            // Only the Java cache receives the mutable copy and the native picture keeps its
            // bitmap, so a later setBitmap or recycleBitmap discards the copy.
            _bitmap = bitmap.copy(bitmap.getConfig(), true);
        }
    }

    public String getMetadataPath(@NonNull Context context) {
        Uri metadataUri = getMetadataUri();
        if (metadataUri == null) {
            return null;
        }
        // Returns null when no metadata Uri is set or the Uri does not resolve to a file.
        File file = ImageSdkLibrary.getImageFile(context, metadataUri);
        return file != null ? file.getPath() : null;
    }

    public static String getRealPathFromURI(@NonNull ContentResolver cr, @NonNull Uri contentUri) {
        File file = ImageSdkLibrary.getImageFile(ImageSdkLibrary.getContext(), contentUri);
        return file != null ? file.getPath() : null;
    }

    public Bitmap getBitmap() {
        if (_bitmap == null) {
            try {
                // On failure _bitmap stays null, so the next call tries createBitmap again.
                _bitmap = createBitmap();
            } catch (ImageSdkException e) {
                // No bitmap could be created, leave it null
            }
        }
        return _bitmap;
    }

    public void setBitmap(@NonNull Bitmap bitmap) {
        // The cache is cleared first so that the next getBitmap rebuilds from the native side
        // instead of returning the old bitmap.
        _bitmap = null; // Invalidate local bitmap
        replaceBitmap(bitmap); // Update native bitmap
    }

    @Deprecated
    public void recycleBitmap() {
        // WARNING!!! DO NOT USE THIS METHOD!!!
        replaceBitmap(null);
        // Both sides are emptied, so a later getBitmap finds no cache and calls createBitmap.
        _bitmap = null;
    }

    @Deprecated
    public boolean isBitmapRecycled() {
        // True once the native side holds no bitmap, for example after recycleBitmap.
        return !hasBitmap();
    }

    @Deprecated
    public Point getBitmapBounds() {
        Bitmap bitmap = getBitmap();
        // Measuring may create the bitmap through getBitmap, and the result is null when none can
        // be obtained.
        return bitmap != null ? new Point(bitmap.getWidth(), bitmap.getHeight()) : null;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // The finally block makes super.finalize run even if destroy throws.
            destroy(_picture);
        } finally {
            super.finalize();
        }
    }
}
