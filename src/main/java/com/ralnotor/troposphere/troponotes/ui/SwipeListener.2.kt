package com.ralnotor.troposphere.troponotes.ui

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

private class SwipeListener(
    private val view: View,
    private val direction: Int,
    private val param: () -> Unit
) : GestureDetector.SimpleOnGestureListener() {
    // Claim the down event so the detector goes on to report flings
    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        var result = false
        // Screen y grows downward, so a positive diffY is a downward swipe.
        val diffY = e2?.y?.minus(e1!!.y)?.toInt() ?: 0
        val diffX = e2?.x?.minus(e1!!.x)?.toInt() ?: 0
        try {
            // Only mostly-vertical flings count; horizontal ones return false.
            if (abs(diffX) < abs(diffY)) {
                if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0 && direction == DOWN) {
                        param()
                    } else if (diffY < 0 && direction == UP) {
                        param()
                    }
                    // A vertical fling past both thresholds is reported as handled even when its
                    // direction does not match.
                    result = true
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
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
