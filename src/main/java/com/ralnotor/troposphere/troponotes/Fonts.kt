/*
 * Holds the text fonts read from config paths, one field per UI text role. Only category and done
 * are marked optional. done is the sole nullable field; the lateinit fields throw
 * UninitializedPropertyAccessException if read before being assigned.
 */
package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.utils.Font

class Fonts {

    @ConfigFont(isOptional = true, path = "category_label_font")
    lateinit var category: Font

    @ConfigFont(path = "sort_label_font")
    lateinit var sortLabel: Font

    @ConfigFont(path = "sort_option_font")
    lateinit var sortOption: Font

    @ConfigFont(isOptional = true, path = "done_font")
    var done: Font? = null

    @ConfigFont(path = "title_font")
    lateinit var title: Font

    @ConfigFont(path = "text_font")
    lateinit var text: Font

    @ConfigFont(path = "chapter_title_font")
    lateinit var chapterTitle: Font

    @ConfigFont(path = "empty_list_title_font")
    lateinit var emptyListTitle: Font

    @ConfigFont(path = "empty_list_subtitle_font")
    lateinit var emptyListSubtitle: Font
}
