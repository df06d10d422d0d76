/*
 * Keeps notes and their images in a local Room database, runs each read and write on a new
 * background thread, and passes changes to an optional OnlineNotes. The Notes constructor builds
 * the database, rewrites stored note URLs when a conversion map URL is configured, and in online
 * mode starts a synchronization. Local edits go through addNote and deleteNote, which also track
 * each image in the files table, while syncNote merges notes arriving as maps by comparing
 * modification dates. Images are looked up in a process-wide bitmap cache, then on disk, then
 * through OnlineNotes.
 */
package com.ralnotor.troposphere.troponotes.database

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.firebase.database.FirebaseDatabase
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.troponotes.Colors
import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.troponotes.analytics.NotesAnalytics
import com.ralnotor.troposphere.troponotes.photo.NoteImageListener
import com.ralnotor.troposphere.troponotes.photo.getImageDir
import com.ralnotor.troposphere.troponotes.photo.getImageFile
import com.ralnotor.troposphere.troponotes.photo.getImagePath
import com.ralnotor.troposphere.troponotes.toHexColor
import com.ralnotor.troposphere.utils.Converter
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.setResponse
import java.io.File
import kotlin.concurrent.thread
import org.telvono.JSONObject

/**
 * Keys shared by the note JSON, the maps read in syncNote and several Room column names.
 */
const val URL = "url"
const val TITLE = "title"
const val COLOR_LABEL = "color"
const val COLOR_CODE = "color_code"
const val COLOR_VALUE = "color_value"
const val CONTENT = "content"
const val CREATION_DATE = "creation_date"
const val MODIFICATION_DATE = "modification_date"
const val STATUS = "status"
const val STATUS_NEW = ""
const val STATUS_UPLOADED = "uploaded"
const val STATUS_DELETED = "deleted"
const val VERSION_KEY = "notes_version"
const val VERSION = "version"
const val CATEGORY = "category"

/**
 * Decoded bitmaps keyed by image name, shared by every Notes instance and emptied only by
 * clearImages.
 */
private val imageCache = HashMap<String, Bitmap>()

/**
 * Any exception while finding or decoding the file also gives null.
 */
fun loadImageFromLocalDisc(name: String): Bitmap? =
    try {
        val path = getImagePath(name)
        val bitmap: Bitmap? = BitmapFactory.decodeFile(path)
        // A missing or undecodable file gives null, which is not cached.
        if (bitmap != null) imageCache[name] = bitmap
        bitmap
    } catch (e: Exception) {
        null
    }

/**
 * Seconds since the epoch as an Int; used for both creation and modification dates.
 */
fun timestamp(): Int = (System.currentTimeMillis() / 1000).toInt()

/**
 * Existing rows get '0.0' as their version, which migrate and syncNote pass to the converter to
 * pick a conversion map.
 */
val MIGRATION_1_2 =
    object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE notes ADD COLUMN $VERSION TEXT NOT NULL DEFAULT '0.0'")
        }
    }

/**
 * Existing rows get a null category.
 */
val MIGRATION_2_3 =
    object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE notes ADD COLUMN $CATEGORY TEXT DEFAULT NULL")
        }
    }

class Notes(val controller: TropoNotesController) {
    /**
     * When null, no Converter is created, and syncNote stores server notes under their own URL.
     */
    val conversionMapUrl = controller.mod.conversionMapUrl
    var converter: Converter? = null
    var onlineNotes: OnlineNotes? = null
    /**
     * A getter, so it can be declared before database is assigned; each access asks the database
     * for its DAO.
     */
    internal val dao get() = database.noteDao()
    private val database: NoteDatabase
    /**
     * Only the latest getNote(url, callback) thread is kept, so cancel reaches only that one.
     */
    private var noteThread: NoteThread? = null

    init {
        try {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        } catch (ignored: Exception) {
        }
        if (conversionMapUrl != null) {
            converter = Converter(controller.prefs(), VERSION_KEY)
        }
        // The builder does not allow main-thread queries, so every DAO call needs a background
        // thread.
        synchronized(NoteDatabase::class) {
            val context = BaseApp.getInstance().applicationContext
            database = Room.databaseBuilder(context, NoteDatabase::class.java, "tropo_notes.db")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build()
        }
        NotificationCenter.bind(this)
        converter?.let { converter ->
            converter.convert(conversionMapUrl!!) { map -> migrate(map, converter) }
        }
        if (controller.mod.onlineMode) {
            // Assigned before the thread starts, so synchronize finds it after the 50 ms wait.
            onlineNotes = OnlineNotes(this)
            thread {
                Thread.sleep(50)
                onlineNotes?.synchronize()
            }
        }
    }

    /**
     * Only a change of content or color counts: when both match the stored note, a new title or
     * category is dropped. A new note gets now as both dates; an update keeps the old creation
     * date and sets the modification date to now.
     */
    fun addNote(url: String, title: String, color: String?, content: String, category: String?) {
        thread {
            val note = dao.findNoteByUrl(url)
            if (note?.content == content && note?.color == color) {
                return@thread
            }
            // Example: old content naming images A and B and new content naming only B gives [A].
            val filesToDelete = getFilesToDelete(note?.content, content)
            val newNote = Note(url, title, color, content, timestamp(), category = category)
            // A soft-deleted URL is seen as missing here, so re-adding it inserts, and REPLACE
            // overwrites the deleted row.
            if (note == null) {
                NotesAnalytics.onAdd(url)
                dao.insert(newNote)
            } else {
                newNote.creationDate = note.creationDate
                dao.update(newNote)
            }
            // Each dropped image loses its local file and is marked deleted under this note's URL
            // before OnlineNotes is told.
            for (name in filesToDelete) {
                getImageFile(name).delete()
                dao.setFileStatus(FileStatus(name, url, STATUS_DELETED))
            }
            onlineNotes?.addNote(newNote, filesToDelete)
        }
    }

    private fun getFilesToDelete(oldContent: String?, newContent: String): List<String> =
            parseImageNames(oldContent).apply { removeAll(parseImageNames(newContent).toSet()) }

    /**
     * Replies NOT_FOUND for a missing or deleted note, and otherwise JSON with the URL, content,
     * color label and the color's int value and hex code.
     */
    fun getNote(url: String, listener: WebCache.AsyncRequestListener?, colors: Colors) {
        thread {
            val note = dao.findNoteByUrl(url)
            if (note == null) {
                CacheResponse.NOT_FOUND.notifyListener(listener)
            } else {
                val intColor = colors.getColorValue(note.color)
                listener.setResponse(CacheResponse.jsonResponse(Utils.json(
                        URL, note.url,
                        CONTENT, note.content,
                        COLOR_LABEL, note.color,
                        COLOR_VALUE, intColor,
                        COLOR_CODE, intColor.toHexColor()
                )))
            }
        }
    }

    /**
     * Covers every row, deleted ones included. Rows whose version gets no conversion map stay as
     * they are; rows whose URL is not remapped only take the current project version.
     */
    private fun migrate(map: JSONObject, converter: Converter) {
        thread {
            val version = Utils.getProjectVersion()
            dao.allNotes().forEach { note ->
                val conversionMap = converter.getConversionMap(note.version, map) ?: return@forEach
                val url = conversionMap.optString(note.url, null)
                if (url == null) {
                    note.version = version!!
                    dao.update(note)
                    return@forEach
                }
                // The old row goes before the target is checked, so when the target URL already
                // has a note modified at the same time or later, the old note is simply dropped.
                dao.delete(note)
                val old = dao.findNoteByUrl(url)
                if (old != null && note.modificationDate <= old.modificationDate) {
                    return@forEach
                }
                // The moved note keeps its dates and category, takes the current version and is
                // sent online.
                val newNote = Note(url, note.title, note.color, note.content,
                        note.creationDate, note.modificationDate, "", version!!, note.category)
                dao.insert(newNote)
                onlineNotes?.addNote(newNote)
            }
        }
    }

    /**
     * The callback gets the note, or null when it is missing or deleted, on the controller unless
     * cancel is called first.
     */
    fun getNote(url: String, callback: (Note?) -> Unit) {
        noteThread = NoteThread(url, callback).apply {
            start()
        }
    }

    /**
     * With deleteFromFirebase true the deletion is soft: image status rows are marked deleted, the
     * note row stays with the deleted status and its old dates, and OnlineNotes is told. With
     * false, as syncNote uses for server deletions, status rows and the note row are removed and
     * nothing is sent online.
     */
    fun deleteNote(baseUrl: String, deleteFromFirebase: Boolean = true) {
        thread {
            val files = dao.getFiles(baseUrl)
            files.forEach {
                getImageFile(it.name).delete()
                if (deleteFromFirebase) {
                    it.status = STATUS_DELETED
                    dao.setFileStatus(it)
                } else {
                    dao.deleteStatus(it)
                }
            }
            if (deleteFromFirebase) {
                // A note that is already deleted or missing stops here, after its tracked image
                // files are gone.
                val note = dao.findNoteByUrl(baseUrl) ?: return@thread
                // Images never uploaded have no file status; the note's content names them.
                parseImageNames(note.content).forEach { getImageFile(it).delete() }
                NotesAnalytics.onDelete()
                onlineNotes?.deleteNote(note, files.map { it.name })
                dao.update(Note(baseUrl, note.title, note.color, note.content,
                        note.creationDate, note.modificationDate, STATUS_DELETED, category = note.category))
            } else {
                // Room deletes by primary key, so a Note holding only the URL removes the row
                // whatever its status.
                dao.delete(Note(baseUrl))
            }
        }
    }

    fun setFileStatus(name: String, url: String, status: String) {
        thread {
            dao.setFileStatus(FileStatus(name, url, status))
        }
    }

    /**
     * Queries on the calling thread, so it must not be called on the main thread.
     */
    fun isFileUploaded(name: String) = dao.getFileStatus(name)?.status == STATUS_UPLOADED

    fun getNotes(action: (LiveData<List<Note>>) -> Unit) {
        thread {
            val liveData = dao.notes()
            // Returns notes not marked deleted, newest modification first, and hands the LiveData
            // over on the controller.
            controller.post { action(liveData) }
        }
    }

    fun getAllNotes(action: (ArrayList<Note>) -> Unit) {
        thread {
            // Includes notes marked deleted.
            val notes = ArrayList(dao.allNotes())
            controller.post { action(notes) }
        }
    }

    fun getImage(name: String, listener: NoteImageListener) {
        var image = imageCache[name]
        if (image == null) {
            // load from local disk
            image = loadImageFromLocalDisc(name)
        }
        if (image == null) {
            // load online
            onlineNotes?.loadImage(name, controller.getBaseUrl(), listener)
        } else {
            listener.onImageReady(image)
        }
    }

    fun getImageFromCache(name: String) = imageCache[name]

    /**
     * Recycles each cached bitmap, so bitmaps returned earlier by getImage or getImageFromCache
     * become unusable.
     */
    fun clearImages() {
        imageCache.forEach { image -> image.value.recycle() }
        imageCache.clear()
    }

    /**
     * A server deletion removes the local note only when the server date is strictly newer, and
     * sends nothing back. Otherwise the server note, stored with the current project version,
     * replaces the local one only when the local date is older, so with equal dates the local note
     * stays.
     */
    fun syncNote(map: Map<*, *>) {
        thread {
            val url = map.getString("url")
            // Used only to pick the conversion map; the stored note still gets the project
            // version.
            val version = map.optString("version") ?: Utils.getProjectVersion()
            val modificationDate = map.getInt("modification_date")
            val note = dao.findNoteByUrl(url)
            if (map.optString("status") == STATUS_DELETED) {
                note ?: return@thread
                if (modificationDate > note.modificationDate) {
                    deleteNote(url, false)
                }
                return@thread
            }
            val onlineNote = Note(url, map.getString("title"), map.optString("color"),
                    map.getString("content"), map.getInt("creation_date"), modificationDate,
                    category = map.optString("category"))
            // Example: a server date of 200 against a local 150 replaces the local note; against a
            // local 200 it does not.
            if (conversionMapUrl != null) {
                converter?.convert(conversionMapUrl, false) {
                    val conversionMap = converter?.getConversionMap(version, it)
                    val oldUrl = conversionMap?.optString(url, null)
                    if (oldUrl == null) {
                        if (note == null || note.modificationDate < modificationDate) {
                            dao.insert(onlineNote)
                        }
                    } else {
                        // A remapped URL means the note belongs under oldUrl, so any local copy at
                        // the server URL is dropped, and the result is stored and sent online
                        // under oldUrl.
                        if (note != null) {
                            dao.delete(note)
                        }
                        val oldNote = dao.findNoteByUrl(oldUrl)
                        if (oldNote == null || modificationDate > oldNote.modificationDate) {
                            val newNote = onlineNote.copy(url = oldUrl)
                            dao.insert(newNote)
                            onlineNotes?.addNote(newNote)
                        }
                    }
                }
            } else {
                if (note == null || note.modificationDate < modificationDate) {
                    dao.insert(onlineNote)
                }
            }
        }
    }

    /**
     * Calls back on the background thread; file status rows and the bitmap cache stay as they are.
     */
    fun clear(callback: () -> Unit) {
        thread {
            dao.clear()
            (getImageDir().listFiles() ?: arrayOf<File>()).forEach {
                it.delete()
            }
            callback()
        }
    }

    fun deleteFileStatus(name: String) {
        thread {
            // Room deletes by primary key, so the name alone picks the row.
            dao.deleteStatus(FileStatus(name))
        }
    }

    fun cancel() {
        // Only stops the result from being delivered; the query itself still runs.
        noteThread?.cancel()
    }

    /**
     * The query runs on this thread, and the cancelled flag is checked on the controller right
     * before the callback.
     */
    inner class NoteThread(val url: String, val callback: (Note?) -> Unit) : Thread() {
        private var cancelled = false
        override fun run() {
            val note = dao.findNoteByUrl(url)
            controller.post {
                if (!cancelled) {
                    callback(note)
                }
            }
        }

        fun cancel() {
            cancelled = true
        }
    }
}
