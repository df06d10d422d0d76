/*
 * Builds a card background with rounded top corners: four translucent black layers under an opaque
 * white one, each inset downward by its index in pixels, so the darkening bands show as a 4 px
 * shade above the white.
 */
package com.ralnotor.troposphere.troponotes.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import com.ralnotor.troposphere.utils.Utils

class BackgroundImage (
    private val radiusDp: Int
){

    fun createBackground(): Drawable {
        val radiusPx = Utils.dp2px(radiusDp).toFloat()
        // Stored as longs because 0xFFFFFFFF does not fit an Int literal; toInt() turns it into
        // opaque white.
        val colors = longArrayOf(
            0x07000000,
            0x0C000000,
            0x10000000,
            0x15000000,
            0xFFFFFFFF
        )
        val drawables = colors.mapIndexed { i, color ->
            InsetDrawable(GradientDrawable().apply {
                setColor(color.toInt())
                // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top
                // corners are rounded.
                cornerRadii = floatArrayOf(radiusPx, radiusPx, radiusPx, radiusPx, 0f, 0f, 0f, 0f)
            }, 0, i, 0, 0)
        }

        return LayerDrawable(drawables.toTypedArray())
    }
}
