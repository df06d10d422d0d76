/*
 * Holds a default background color, a 64dp distance in pixels, and a global mutable expanded flag.
 */
package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.utils.Utils

const val DEFAULT_BACKGROUND_COLOR = 0xFFFAFAFA.toInt()
val HIDE_DISTANCE: Float = Utils.dp2px(64).toFloat()
var isExpanded: Boolean = false
