/*
 * Holds four UI label strings read from "lang.label." config paths, for the note list headers and
 * the empty-list screen.
 */
package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.interfaces.ConfigString

class Lang {

    @ConfigString(path = "lang.label.all_notes")
    lateinit var allNotes: String

    @ConfigString(path = "lang.label.recently_added")
    lateinit var recentlyAdded: String

    @ConfigString(path = "lang.label.empty_list_title")
    lateinit var emptyListTitle: String

    @ConfigString(path = "lang.label.empty_list_subtitle")
    lateinit var emptyListSubtitle: String
}
