/*
 * Produces downscaled JPEG copies of photo files. readBounds decodes only the image size, and
 * isPhotoTooBig compares that size with a box. scalePhoto uses the size to pick a scale, decodes
 * with subsampling, resizes exactly and writes the result to a new temp file in the cache folder.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scales photos down to fit a box, keeping their aspect ratio, into JPEG files in the app's cache
 * folder.
 */
public class PhotoScaler {
    private final Context context;

    public PhotoScaler(Context context) {
        this.context = context;
    }

    /** True when the photo is wider than maxWidth or taller than maxHeight. */
    public static boolean isPhotoTooBig(File photo, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = readBounds(photo);
        // When the size cannot be read both bounds are -1, so an undecodable file reports false.
        return bounds.outWidth > maxWidth || bounds.outHeight > maxHeight;
    }

    /**
     * A JPEG copy of the photo that fits maxWidth × maxHeight, or null when the photo cannot be
     * decoded or the copy written. With deleteOriginal the photo is deleted once the copy exists.
     */
    public File scalePhoto(File photo, int maxWidth, int maxHeight, boolean deleteOriginal) {
        BitmapFactory.Options options = readBounds(photo);
        // The larger of the two ratios decides, and it is never below 1, so small photos are not
        // enlarged. Example: 4000×3000 into 1000×1000 gives scale 4 and 1000×750; 3000×2000 into
        // the same box gives scale 3 and 1000×667.
        float scale = Math.max(1, Math.max(options.outWidth / (float) maxWidth, options.outHeight / (float) maxHeight));
        int width = Math.round(options.outWidth / scale);
        int height = Math.round(options.outHeight / scale);
        // Decoding at a power-of-two fraction first keeps the full-size bitmap out of memory.
        options.inJustDecodeBounds = false;
        // The sample size is the largest power of two not above the scale. A scale of 3 gives 2,
        // so a 3000×2000 photo decodes at 1500×1000 and createScaledBitmap does the rest.
        options.inSampleSize = Integer.highestOneBit((int) scale);
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        try {
            File copy = File.createTempFile("scaled", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(copy)) {
                // JPEG quality is 80, and the stream is closed before the original is deleted or
                // the copy returned.
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            if (deleteOriginal) {
                photo.delete();
            }
            return copy;
        } catch (IOException e) {
            Logger.error("Photo not scaled", e);
            return null;
        }
    }

    private static BitmapFactory.Options readBounds(File photo) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        return options;
    }
}
