package com.velrotor.amapuni.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns bitmaps into data URLs for JS. A null bitmap gives null.
 */
public class ConvertUtil {

    public static String convertBitmap(Bitmap bitmap) {
        return convert(bitmap, Bitmap.CompressFormat.JPEG, "data:image/jpeg;base64,");
    }

    /**
     * PNG keeps transparency, which JPEG drops.
     */
    public static String convertPNGBitmap(Bitmap bitmap) {
        return convert(bitmap, Bitmap.CompressFormat.PNG, "data:image/png;base64,");
    }

    private static String convert(Bitmap bitmap, Bitmap.CompressFormat format, String prefix) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value.
        bitmap.compress(format, 100, out);
        // NO_WRAP keeps line breaks out of the base64 text, so the data URL stays one string.
        return prefix + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
