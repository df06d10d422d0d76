/*
 * Resolves a named folder under the app's private files folder, creating it on request.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;

import java.io.File;

/** Folders of the app's own files. */
public class IOUtil {

    /** The folder name inside the app's files folder, made when create is true and it is missing. */
    public static File getDocumentDir(Context context, String name, boolean create) {
        File dir = new File(context.getFilesDir(), name);
        if (create) {
            // mkdirs also makes missing parent folders, so a name containing slashes works.
            dir.mkdirs();
        }
        return dir;
    }
}
