/*
 * Root configuration read through Config annotations: base URL, online mode, optional categories
 * and conversion map URL, and a visibility mode. It also nests the structs for list styling,
 * labels, colors and fonts, and Bindings reads colors through mod.colors.
 */
package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.troponotes.model.Category

class Mod {
    @ConfigString(path = "base_url")
    lateinit var baseUrl: String

    @ConfigBoolean(isOptional = true, defaultValue = true, path = "online_mode")
    var onlineMode: Boolean = true

    @ConfigArray(isOptional = true, path = "categories", classType = Category::class)
    var categories: List<Category>? = null

    @ConfigString(defaultValue = "snipped", isOptional = true, path = "visibility_mode")
    private lateinit var visibilityMode: String

    /**
     * True only for the exact value "hidden"; the default "snipped" gives false.
     */
    val isHidden: Boolean get() = visibilityMode == "hidden"

    @ConfigStruct(isOptional = true)
    lateinit var notesList: NotesList

    @ConfigStruct
    lateinit var lang: Lang

    @ConfigStruct
    lateinit var colors: Colors

    @ConfigStruct
    lateinit var fonts: Fonts

    /**
     * Marked nullIfMissing, so an absent entry is meant to leave this null.
     */
    @ConfigString(path = "conversion_map_url", nullIfMissing = true, isOptional = true)
    var conversionMapUrl: String? = null
}
