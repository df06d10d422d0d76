/*
 * Turns note actions into named analytics events and posts them through NotificationCenter. Every
 * public method picks an event name plus an optional url and key-value pairs. All of them funnel
 * into sendAnalyticsMessage, which packs these into one JSONObject payload.
 */
package com.ralnotor.troposphere.troponotes.analytics

import com.ralnotor.troposphere.utils.NotificationCenter
import org.telvono.JSONObject

object NotesAnalytics {
    fun onAdd(url: String) {
        sendAnalyticsMessage("note.add", url)
    }

    fun onOpen(url: String) {
        sendAnalyticsMessage("note.open", url)
    }

    fun onColorSet(url: String, color: String?, colorValue: String? = null) {
        // A null color is logged as the literal value "clear" with no color_code key; otherwise
        // color_code may still be null.
        if (color == null) {
            sendAnalyticsMessage("note.set_color", url, "color" to "clear")
        } else {
            sendAnalyticsMessage("note.set_color", url, "color" to color, "color_code" to colorValue)
        }
    }

    /**
     * Sent with no url or extra fields, so the payload is an empty JSON object.
     */
    fun onDelete() {
        sendAnalyticsMessage("note.delete")
    }

    fun onPictureAdd(url: String) {
        sendAnalyticsMessage("note.add_picture", url)
    }

    fun onSortBy(criteria: String) {
        sendAnalyticsMessage("notes.sort_by", null, "criteria" to criteria)
    }

    private fun sendAnalyticsMessage(
        message: String,
        url: String? = null,
        vararg params: Pair<String, String?>,
    ) {
        val extra = JSONObject()

        // For a 130-char url only chars 30 to 129 are kept, so the end of the address survives.
        url?.let {
            if (it.length > 100) { // Long URLs are cut down to their last 100 chars.
                extra["url"] = it.substring(it.length - 100)
            } else {
                extra["url"] = url
            }
        }

        for(param in params) {
            extra[param.first] = param.second
        }

        NotificationCenter.postNotification(message, extra)
    }

}
