package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Scales photos down to fit a bound on each side, keeping their aspect ratio, as JPEG files. */
public class PhotoScaler {
    private final Context context;

    public PhotoScaler(Context context) {
        this.context = context;
    }

    /** True when the photo is wider than maxWidth or taller than maxHeight. */
    public static boolean isPhotoTooBig(File photo, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
        return bounds.outWidth > maxWidth || bounds.outHeight > maxHeight;
    }

    /**
     * A scaled copy of the photo in the cache folder, or null when it can not be read or written.
     * With deleteOriginal the photo is deleted once the copy is written.
     */
    public File scalePhoto(File photo, int maxWidth, int maxHeight, boolean deleteOriginal) {
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        try {
            File file = File.createTempFile("scaled", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            if (deleteOriginal) {
                photo.delete();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
