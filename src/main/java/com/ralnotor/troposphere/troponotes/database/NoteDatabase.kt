/*
 * Declares the Room database over Note and FileStatus at schema version 3; with exportSchema
 * false, Room writes no schema file at build time.
 */
package com.ralnotor.troposphere.troponotes.database

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The notes store; Room generates NoteDatabase_Impl. Versions 1 and 2 are reached through
 * MIGRATION_1_2 and MIGRATION_2_3.
 */
@Database(entities = [Note::class, FileStatus::class], version = 3, exportSchema = false)
abstract class NoteDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao
}
