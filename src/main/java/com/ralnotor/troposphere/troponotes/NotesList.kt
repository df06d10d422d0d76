/*
 * Styling options for the notes list, each read from a "notes_list." config path: divider, shadow,
 * background color, corner radius and a nested Margin.
 */
package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigColor
import com.ralnotor.troposphere.interfaces.ConfigInteger
import com.ralnotor.troposphere.interfaces.ConfigStruct

class NotesList {

    @ConfigBoolean(isOptional = true, defaultValue = true, path = "notes_list.divider_enabled")
    var dividerEnabled: Boolean = false

    @ConfigBoolean(isOptional = true, defaultValue = false, path = "notes_list.shadow_enabled")
    var shadowEnabled: Boolean = false

    @ConfigColor(isOptional = true, defaultValue = "#00000000", path = "notes_list.background_color")
    var backgroundColor: Int = 0

    @ConfigInteger(isOptional = true, defaultValue = 0, path = "notes_list.corner_radius")
    var cornerRadius: Int = 0

    @ConfigStruct
    lateinit var margin: Margin
}
