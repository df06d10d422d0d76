/*
 * Holds the suggestion list's styling settings, each annotated with the configuration path it
 * loads from; optional colors and sizes also carry a default. ActionBarSuggestionsModel observes
 * the ObservableField values for fonts, backgrounds and heights and copies them into its own
 * fields.
 */
package com.ralnotor.troposphere.indexsearchprovider

import androidx.databinding.ObservableField
import com.ralnotor.troposphere.interfaces.ConfigColor
import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.interfaces.ConfigSize
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.utils.Font

class Mod {

    @ConfigFont(path = "list_subviews.row.android_font")
    val itemFont = ObservableField<Font>()

    @ConfigFont(path = "list_subviews.header.android_font")
    val headerFont = ObservableField<Font>()

    @ConfigColor(defaultValue = "#ffffff", path = "list_subviews.background_color", isOptional = true)
    val itemBackground = ObservableField<Int>()

    @ConfigColor(defaultValue = "#888888", path = "list_subviews.header.background_color", isOptional = true)
    val headerBackground = ObservableField<Int>()

    @ConfigSize(defaultValue = "40dpx", path = "list_subviews.header.height", isOptional = true)
    val headerHeight = ObservableField<Int>()

    @ConfigSize(defaultValue = "44dpx", path = "list_subviews.row.height", isOptional = true)
    val itemHeight = ObservableField<Int>()

    /**
     * A plain nullable property rather than an ObservableField, so readers get the current value
     * with no change callback; it stays null when the path is missing.
     */
    @ConfigString(path = "lang.label.search_no_results", isOptional = true, nullIfMissing = true)
    var noResultsLabel: String? = null
}
