/*
 * Resolves note colors from an optional "colors" config array of label/code entries. When that
 * array is absent, it uses two resource arrays with DEFAULT_COLOR_COUNT entries. get returns a
 * JSON entry by index, and getColorValue maps a label to a color int through a cache built lazily
 * on first use.
 */
package com.ralnotor.troposphere.troponotes

import android.graphics.Color

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.utils.Utils

import org.telvono.JSONArray
import org.telvono.JSONObject

class Colors {

    @ConfigArray(isOptional = true, path = "colors")
    var colors: JSONArray? = null

    /**
     * Filled once by initCodeMap; later changes to colors are not reflected.
     */
    private val labelToCode = HashMap<String, Int>()

    operator fun get(id: Int): JSONObject? {
        colors?.let {
            // With config colors, ids past its size give null rather than defaults: with 4
            // entries, id 5 returns null.
            return if (id < it.size) it.getJSONObject(id) else null
        } ?: return getDefaultColor(id)
    }

    private fun getDefaultColor(id: Int): JSONObject? {
        // For example, id 3 yields labels[3] with codes[3], while id 6 yields null.
        if (id < DEFAULT_COLOR_COUNT) {
            val context = BaseApp.getInstance()
            val colorLabelArray = context.resources.getStringArray(R.array.default_color_labels)
            val colorCodeArray = context.resources.getStringArray(R.array.default_colors)

            return Utils.json(
                LABEL, colorLabelArray[id],
                CODE, colorCodeArray[id]
            )
        }

        return null
    }

    fun getColorValue(label: String?, fallback: Int = Color.TRANSPARENT): Int {
        if (label == null)
            // A null label returns the fallback without building the cache.
            return fallback

        initCodeMap()
        return labelToCode[label] ?: fallback
    }

    private fun initCodeMap() {
        // An empty map means not yet built; an empty config array leaves it empty, so it is
        // rebuilt on every call.
        if (labelToCode.isNotEmpty())
            return
        val configuredColors = colors
        if (configuredColors == null) {
            //colors weren't loaded
            val context = BaseApp.getInstance()
            val colorLabelArray = context.resources.getStringArray(R.array.default_color_labels)
            val colorCodeArray = context.resources.getStringArray(R.array.default_colors)
            for (i in 0 until DEFAULT_COLOR_COUNT){
                labelToCode[colorLabelArray[i]] = Utils.string2color(colorCodeArray[i])
            }
        } else {
            for (colorJson in configuredColors.toJSONList()) {
                // With duplicate labels, the later entry overwrites the earlier code.
                labelToCode[colorJson.getString(LABEL)] = Utils.string2color(colorJson.getString(CODE))
            }
        }
    }
}
