/*
 * Room data-access interface over the notes and files tables; Room generates the implementation,
 * and its methods block, so Notes calls them from background threads.
 */
package com.ralnotor.troposphere.troponotes.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface NoteDao {
    /**
     * Overwrites any row with the same URL, including a soft-deleted one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(note: Note)

    @Update
    fun update(note: Note)

    @Delete
    fun delete(note: Note)

    /**
     * Includes rows marked deleted.
     */
    @Query("SELECT * FROM notes ORDER BY $MODIFICATION_DATE DESC")
    fun allNotes(): List<Note>

    /**
     * Leaves out notes marked deleted, so callers treat them as missing.
     */
    @Query("SELECT * from notes where url IS :url AND status != '$STATUS_DELETED'")
    fun findNoteByUrl(url: String): Note?

    @Query("SELECT * FROM notes WHERE status != '$STATUS_DELETED' ORDER BY $MODIFICATION_DATE DESC")
    fun notes(): LiveData<List<Note>>

    /**
     * Inserts or overwrites the row with the same file name.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setFileStatus(status: FileStatus)

    @Query("SELECT * from files where name IS :name LIMIT 1")
    fun getFileStatus(name: String): FileStatus?

    @Query("SELECT * from files where baseUrl IS :url")
    fun getFiles(url: String): MutableList<FileStatus>

    /**
     * Matches on the name only, so the other fields of the argument need not be set.
     */
    @Delete
    fun deleteStatus(status: FileStatus)

    /**
     * Empties only the notes table; file status rows stay.
     */
    @Query("DELETE FROM notes")
    fun clear()
}
