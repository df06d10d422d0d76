// Stand-in for Firebase Storage (not served): files kept in a local folder, written from the project's callers.
package com.google.firebase.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** Stores the files in a folder of its own, made in the temporary directory when first used. */
public class FirebaseStorage {
    private static FirebaseStorage sInstance;

    private final StorageReference mReference;

    private FirebaseStorage() throws IOException {
        // Uses a new temporary folder, where Firebase Storage keeps files in a cloud bucket.
        mReference = new StorageReference(Files.createTempDirectory("firebase-storage").toFile());
    }

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            try {
                sInstance = new FirebaseStorage();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sInstance;
    }

    public StorageReference getReference() {
        return mReference;
    }
}
