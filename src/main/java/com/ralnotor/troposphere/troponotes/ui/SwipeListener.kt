package com.ralnotor.troposphere.troponotes.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class SwipeListener(
    val view: View,
    val direction: Int,
    val block: () -> Unit
): GestureDetector.SimpleOnGestureListener(){

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        try {
            // Without a start event no distance exists, but the fling is still consumed.
            if (e1 == null) return true

            val distanceY = e2.y - e1.y

            // Both the travel and the vertical speed must exceed 100 (px and px/s).
            if (abs(distanceY) > 100 && abs(velocityY) > 100) {
                // direction 0 reacts to upward swipes, 1 to downward swipes
                if (distanceY < 0 && direction == 0 ||  distanceY > 0 && direction == 1) {
                    block()
                }
            }

        } catch (e: Exception) {
            // Exceptions, including ones from block, are only logged, and the fling is still
            // reported as handled.
            e.printStackTrace()
        }

        return true
    }
}
