/*
 * Holds a category's id, title and optional icon URL, read from a JSON object.
 */
package com.ralnotor.troposphere.troponotes.model

import org.telvono.JSONObject

data class Category(val id: String, val title: String, val iconUrl: String?) {

    constructor(json: JSONObject): this(
        json.getString("id"),
        json.getString("title"),
        json.getUrl("icon_url", null)
    )

}
