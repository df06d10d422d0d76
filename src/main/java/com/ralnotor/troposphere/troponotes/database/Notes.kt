package com.ralnotor.troposphere.troponotes.database

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.ralnotor.troposphere.troponotes.photo.getImagePath

/**
 * These names serve as Room column names and JSON keys, so renaming one breaks both.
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
/**
 * The empty string marks new; it is the default status for Note and FileStatus.
 */
const val STATUS_NEW = ""
const val STATUS_UPLOADED = "uploaded"
const val STATUS_DELETED = "deleted"
const val VERSION_KEY = "notes_version"
const val VERSION = "version"
const val CATEGORY = "category"

private val imageCache = HashMap<String, Bitmap>()

fun loadImageFromLocalDisc(name: String): Bitmap? =
    try {
        val path = getImagePath(name)
        val bitmap = BitmapFactory.decodeFile(path)
        imageCache[name] = bitmap
        bitmap
    } catch (e: Exception) {
        null
    }

/**
 * Unix time in whole seconds, cut to Int to fit the Int date columns.
 */
fun timestamp(): Int = (System.currentTimeMillis() / 1000).toInt()

val MIGRATION_1_2 =
    object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Old rows get '0.0'; NOT NULL matches the non-null version property.
            db.execSQL("ALTER TABLE notes ADD COLUMN $VERSION TEXT NOT NULL DEFAULT '0.0'")
        }
    }

val MIGRATION_2_3 =
    object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Nullable, so old rows keep category null.
            db.execSQL("ALTER TABLE notes ADD COLUMN $CATEGORY TEXT DEFAULT NULL")
        }
    }
