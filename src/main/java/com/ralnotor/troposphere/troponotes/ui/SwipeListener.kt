package com.ralnotor.troposphere.troponotes.ui

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

private class SwipeListener(
    val view: View,
    val direction: Int,
    val block: () -> Unit
): GestureDetector.SimpleOnGestureListener(){

    // Claim the down event so the detector goes on to report flings
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        var result = false
        try {
            // Without a start event no distance exists, but the fling is still consumed.
            if (e1 == null) return true

            // Screen y grows downward, so a positive distanceY is a downward swipe.
            val distanceY = e2.y - e1.y
            val distanceX = e2.x - e1.x

            // Only mostly-vertical flings count; horizontal ones return false.
            if (abs(distanceX) < abs(distanceY)) {
                if (abs(distanceY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // direction 0 reacts to upward swipes, 1 to downward swipes
                    if (distanceY < 0 && direction == UP || distanceY > 0 && direction == DOWN) {
                        block()
                    }
                    // A vertical fling past both thresholds is reported as handled even when its
                    // direction does not match.
                    result = true
                }
            }

        } catch (e: Exception) {
            // Exceptions, including ones from block, are only logged.
            e.printStackTrace()
        }

        return result
    }
}
const val UP = 0
const val DOWN = 1
private const val SWIPE_THRESHOLD = 100
private const val SWIPE_VELOCITY_THRESHOLD = 100
@SuppressLint("ClickableViewAccessibility")
fun View.onSwipeUp(block: () -> Unit) {
    GestureDetector(this.context, SwipeListener(this@onSwipeUp, UP, block)).also {
        // A view keeps one touch listener, so calling both onSwipeUp and onSwipeDown leaves only
        // the later swipe active.
        this.setOnTouchListener { _, event ->
            it.onTouchEvent(event)
        }
    }
}
@SuppressLint("ClickableViewAccessibility")
fun View.onSwipeDown(block: () -> Unit) {
    GestureDetector(this.context, SwipeListener(this@onSwipeDown, DOWN, block)).also {
        this.setOnTouchListener { _, event ->
            it.onTouchEvent(event)
        }
    }
}
