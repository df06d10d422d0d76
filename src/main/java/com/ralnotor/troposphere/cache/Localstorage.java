/*
 * Maps each localstorage URL to a file by cutting off the URL prefix and using the rest as a
 * relative path under the app's files directory. All three operations are synchronized on the
 * class, so within the process a read never overlaps a put or a remove. I/O errors are rethrown as
 * IllegalStateException instead of checked exceptions.
 */
package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bodies stored on the device under http://localstorage/&lt;path&gt; URLs, one file per URL in the
 * app's files folder, so they outlive the process.
 */
public class Localstorage {

    private static File file(String url) {
        return new File(new File(BaseApp.getInstance().getFilesDir(), "localstorage"),
                url.substring(WebCache.LOCALSTORAGE.length()));
    }

    /** The stored body, or null when there is none. */
    public static synchronized byte[] get(String url) {
        File file = file(url);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return Utils.readDataFromStream(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void put(String url, byte[] data) {
        File file = file(url);
        // The folders of a nested path are created first, and writing replaces any earlier body
        // completely.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void remove(String url) {
        file(url).delete();
    }
}
