/*
 * Each side starts at 0 and is tied by its annotation to an optional config path under
 * notes_list.margin.
 */
package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.interfaces.ConfigInteger

/** The notes list card's margins, in dp. */
class Margin {
    @ConfigInteger(isOptional = true, path = "notes_list.margin.left")
    var left: Int = 0

    @ConfigInteger(isOptional = true, path = "notes_list.margin.top")
    var top: Int = 0

    @ConfigInteger(isOptional = true, path = "notes_list.margin.right")
    var right: Int = 0

    @ConfigInteger(isOptional = true, path = "notes_list.margin.bottom")
    var bottom: Int = 0
}
