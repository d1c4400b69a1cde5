/*
 * Three overloads converge on the quality-taking form, which writes JPEG through Bitmap.compress
 * and reports false for a null input or any I/O failure.
 */
package com.velrotor.amapuni.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves bitmaps as JPEG files; missing parent folders are made. Each form answers whether the
 * file was written.
 */
public class BitmapUtil {

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        // Quality 100 is the highest JPEG setting.
        return saveBitmap(bitmap, path, 100);
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, int width, int height, int quality) {
        if (bitmap == null) {
            return false;
        }
        // Scaling ignores aspect ratio: a 400x200 bitmap saved at 100x100 is squeezed.
        return saveBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), path, quality);
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        // A bare file name has no parent, so nothing is created.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
