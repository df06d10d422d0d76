/*
 * Room row of the files table that records, for each image name, the URL of the note using it and
 * the image's status.
 */
package com.ralnotor.troposphere.troponotes.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "files")
data class FileStatus(
    @PrimaryKey var name: String,
    // Nullable
    var baseUrl: String? = null,
    var status: String = STATUS_NEW,
)
