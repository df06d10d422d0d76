/*
 * Room row of the notes table, keyed by URL, that turns "<br>" tags in its content into newlines
 * when it is built and can be written out as a JSON object.
 */
package com.ralnotor.troposphere.troponotes.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.ralnotor.troposphere.utils.Utils

import org.telvono.JSONObject

@Entity(tableName = "notes")
data class Note(
    @PrimaryKey var url: String,
    var title: String = "",
    var color: String? = "",
    var content: String = "",
    @ColumnInfo(name = CREATION_DATE) var creationDate: Int = 0,
    @ColumnInfo(name = MODIFICATION_DATE) var modificationDate: Int = creationDate,
    var status: String = STATUS_NEW,
    var version: String = Utils.getProjectVersion(),
    var category: String? = null,
) {
    /**
     * Runs for every Note built, including rows Room reads back and notes built from server data.
     */
    init {
        content = content.replace("<br>", "\n")
    }

    /**
     * Pairs each key constant with its field's value; the status is not included.
     */
    fun toJson(): JSONObject =
        Utils.json(
            CONTENT, content,
            COLOR_LABEL, color,
            CREATION_DATE, creationDate,
            TITLE, title,
            MODIFICATION_DATE, modificationDate,
            URL, url,
            VERSION, version,
            CATEGORY, category,
        )
}
