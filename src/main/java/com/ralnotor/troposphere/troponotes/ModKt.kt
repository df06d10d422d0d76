/*
 * Converts a color int to "#rrggbb" text, and holds the color entry keys and the default count.
 */
@file:JvmName("ModKt")

package com.ralnotor.troposphere.troponotes

import android.graphics.Color

fun Int.toHexColor(): String? =
    if (this == Color.TRANSPARENT) {
        null
    } else {
        // For example, 0xFF112233 becomes "ff112233", which is returned as "#112233"; alpha is
        // dropped.
        val hexARGB = String.format("%08x", this)
        "#" + hexARGB.substring(2) //skip alpha
    }

const val LABEL = "label"
const val CODE = "code"
const val DEFAULT_COLOR_COUNT = 6
