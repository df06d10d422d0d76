// Stand-in for Firebase Storage (not served): files kept in a local folder, written from the project's callers.
package com.google.firebase.storage;

import com.google.firebase.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A path in the storage folder. */
public class StorageReference {
    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(mFile, path));
    }

    /** Stores the stream's bytes at this path and closes the stream. */
    public Task putStream(InputStream stream) {
        // Copies the bytes before returning, unlike Firebase, whose putStream returns at once and
        // uploads in the background.
        try (InputStream in = stream) {
            mFile.getParentFile().mkdirs();
            Files.copy(in, mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new Task(true);
        } catch (IOException e) {
            return new Task(false);
        }
    }

    /** Fails when nothing is stored at this path. */
    public Task delete() {
        return new Task(mFile.delete());
    }

    /** Copies what is stored at this path to destination; fails when nothing is stored there. */
    public Task getFile(File destination) {
        try {
            Files.copy(mFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new Task(true);
        } catch (IOException e) {
            return new Task(false);
        }
    }
}
