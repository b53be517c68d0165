package com.obronix.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image file helpers.
 */
public class ImageUtils {
    private static final String TAG = ImageUtils.class.getCanonicalName();
    private static final int MIN_QUALITY = 10;

    /**
     * Recompresses the JPEG at path in place, lowering the quality by step from quality, and once
     * the quality is down to the minimum halving the image size, until it is at most maxBytes.
     */
    public static boolean reduceImageFileSize(String path, int maxBytes, int quality, int step) {
        File file = new File(path);
        if (file.length() <= maxBytes)
            return true;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null)
            return false;

        byte[] bytes;
        while (true) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            bytes = stream.toByteArray();
            if (bytes.length <= maxBytes || (bitmap.getWidth() <= 1 && bitmap.getHeight() <= 1))
                break;
            if (quality - step >= MIN_QUALITY)
                quality -= step;
            else
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
            return false;
        }
    }
}
