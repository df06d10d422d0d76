/*
 * Mirrors local notes into a per-user subtree of Firebase Realtime Database and their embedded
 * images into Firebase Storage. An auth listener saves the signed-in uid in preferences. On
 * sign-in it subscribes to child events and runs synchronize; on sign-out it unsubscribes; a
 * switch away from a known user clears local notes. Local edits go out through addNote and
 * deleteNote, which write JSON under the md5 of the note url and then upload or delete image
 * files, while remote additions and changes come back through sync into Notes.syncNote. Every path
 * helper reads the stored uid, so the public methods return early while it is null.
 */
package com.ralnotor.troposphere.troponotes.database

import androidx.core.content.edit
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.ralnotor.troposphere.troponotes.photo.NoteImageListener
import com.ralnotor.troposphere.troponotes.photo.getImageFile
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import java.io.FileInputStream
import kotlin.concurrent.thread

/**
 * Takes the text after each `<img src='` up to the next quote as a name, then resumes after the
 * following '>'; for example "a<img src='x.jpg'>b<img src='y.png'>" gives [x.jpg, y.png]. Null
 * content gives an empty list, and scanning stops at the first tag that has no closing quote or
 * '>'.
 */
fun parseImageNames(content: String?): ArrayList<String> {
    val res = ArrayList<String>()

    if (content == null) {
        return res
    }

    val tokenStart = "<img src='"
    var pos = 0
    while (true) {
        val start = content.indexOf(tokenStart, pos)
        if (start < 0) break

        val end = content.indexOf("'", start + tokenStart.length)
        // indexOf returns -1 when there is no '>', so adding 1 gives 0, which the check below
        // treats as not found.
        val close = content.indexOf('>', start + tokenStart.length) + 1
        // An unclosed quote or tag is text, not an image.
        if (end < 0 || close == 0) break
        val imageName = content.substring(start + tokenStart.length, end)
        res.add(imageName)
        pos = close
    }

    return res
}

/**
 * Throws when the key is absent or its value is not a String.
 */
fun Map<*, *>.getString(key: String): String {
    return this[key] as String
}

/**
 * Returns null for an absent key but still throws on a non-String value.
 */
fun Map<*, *>.optString(key: String): String? {
    return this[key] as String?
}

/**
 * Accepts any Number, such as the Long values Firebase returns, and truncates it to Int.
 */
fun Map<*, *>.getInt(key: String): Int {
    return (this[key] as Number).toInt()
}

const val NOTES_USER_ID = "notes_user"
class OnlineNotes(val notes: Notes): ChildEventListener {
    private var database: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var storage: StorageReference = FirebaseStorage.getInstance().reference

    init {
        NotificationCenter.bind(this)
        // Firebase calls this listener once when it is registered and again on every sign-in or
        // sign-out, so the session is resolved at startup.
        FirebaseAuth.getInstance().addAuthStateListener {
            onLoginSessionChanged()
        }
    }

    ///////////////////// Database path
    private fun getUserId(): String? {
        // Null means no signed-in user; notes() and images() force-unwrap this value, so callers
        // must check it first.
        return notes.controller.prefs().getString(NOTES_USER_ID, null)
    }

    private fun notes(): DatabaseReference {
        return database.child("notes").child(getUserId()!!)
    }

    private fun note(url: String): DatabaseReference {
        // The md5 of the url is the key, so the same url always maps to the same node and setValue
        // overwrites it.
        return notes().child(Utils.md5(url.toByteArray()))
    }

    private fun images(): StorageReference {
        return storage.child("notes").child(getUserId()!!)
    }

    private fun image(name: String): StorageReference {
        return images().child(name)
    }


    ///////////////////// User login/logout
    private fun onLoginSessionChanged() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        val uid = currentUser?.uid
        val lastUid = getUserId()
        // Local notes are cleared only when a previously known user changes. A first sign-in keeps
        // them so synchronize can upload them.
        if (uid != lastUid && lastUid != null) {
            notes.clear({ })
        }

        // The uid is saved before subscribing because notes() reads it from preferences.
        notes.controller.prefs().edit {
            putString(NOTES_USER_ID, uid)
        }
        if (uid == null && lastUid != null) {
            // user logged out
            database.child("notes").child(lastUid).removeEventListener(this)

        } else if (uid != null) {
            // user logged in
            notes().addChildEventListener(this)
            // synchronize pushes local state, while the child listener added above pulls remote
            // state.
            synchronize()
        }
    }

    ///////////////////// Add note

    fun addNote(note: Note, toDelete: List<String> = emptyList()) {
        if (getUserId() == null) {
            return
        }

        val json = note.toJson()
        // Only the remote copy is trimmed and has newlines turned into <br>; the local note is
        // left unchanged.
        json[CONTENT] = note.content.trim().replace("\n", "<br>")
        note(note.url).setValue(json).addOnCompleteListener {
            // Runs after the write completes, whether or not it succeeded, on a new thread.
            thread {
                uploadImages(note.content, note.url)
                deleteFiles(toDelete)
            }
        }
    }


    private fun uploadImages(content: String, url: String) {
        val toUpload = parseImageNames(content)

        for (name in toUpload) {
            if (notes.isFileUploaded(name)) {
                continue
            }

            if (getImageFile(name).exists()) {
                val stream = FileInputStream(getImageFile(name))
                image(name).putStream(stream).addOnCompleteListener {
                    if (it.isSuccessful) {
                        // Status is recorded only on success, so a failed upload is not marked
                        // uploaded and is tried again by a later call.
                        notes.setFileStatus(name, url, STATUS_UPLOADED)
                    }
                }
            }
        }
    }

    ///////////////////// Delete note

    fun deleteNote(note: Note, toDelete: List<String>) {
        if (getUserId() == null) {
            return
        }

        val json = note.toJson()
        // A tombstone is written instead of removing the node: it gets a new modification date and
        // loses its content and title, so other clients receive it through onChildChanged.
        json[STATUS] = STATUS_DELETED
        json[MODIFICATION_DATE] = timestamp()
        json.remove(CONTENT)
        json.remove(TITLE)
        note(note.url).setValue(json).addOnCompleteListener {
            // The local note is deleted only after the remote write completes.
            notes.deleteNote(note.url, false)
        }
        // File deletion starts at once, without waiting for the database write.
        deleteFiles(toDelete)
    }

    private fun deleteFiles(names: List<String>) {
        for (name in names) {
            image(name).delete().addOnCompleteListener {
                // The file status is dropped whether or not the storage delete succeeded.
                notes.deleteFileStatus(name)
            }
        }
    }

    fun loadImage(name: String, url: String, listener: NoteImageListener) {
        if (getUserId() == null) {
            return
        }

        val file = image(name).getFile(getImageFile(name))
        file.addOnSuccessListener {
            val bitmap = loadImageFromLocalDisc(name)
            if (bitmap != null) {
                listener.onImageReady(bitmap)
                // The listener is called and the status set only when the downloaded file decodes
                // to a bitmap.
                notes.setFileStatus(name, url, STATUS_UPLOADED)
            }
        }
    }

    ///////////////////// Synchronization logic

    fun synchronize() {
        if (getUserId() == null) {
            return
        }

        notes.getAllNotes {
            for (note in it) {
                // Notes deleted locally send their tombstone again and delete their images.
                if (note.status == STATUS_DELETED) {
                    val toDelete = parseImageNames(note.content)
                    deleteNote(note, toDelete)

                } else {
                    note(note.url).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            val value = snapshot.value
                            if (value == null) {
                                // does not exists in db - upload
                                addNote(note)

                            } else if (value is Map<*, *>) {
                                // A local note is uploaded only when it is newer: remote 100 and
                                // local 120 uploads; equal or newer remote data is left to the
                                // child listener.
                                if (value.getInt("modification_date") < note.modificationDate) {
                                    // new local changes - upload
                                    addNote(note)
                                }
                            }
                        }

                        // Cancelled reads are ignored; the note waits for the next synchronize.
                        override fun onCancelled(error: DatabaseError) {
                        }
                    })
                }
            }
        }
    }


    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        sync(snapshot.value)
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        sync(snapshot.value)
    }

    /**
     * Snapshots that are not maps are ignored.
     */
    private fun sync(value: Any?) {
        if (value is Map<*, *>) {
            notes.syncNote(value)
        }
    }

    /**
     * Removals are ignored; deletions arrive as status changes through onChildChanged.
     */
    override fun onChildRemoved(snapshot: DataSnapshot) {
    }

    override fun onCancelled(error: DatabaseError) {
    }
}
