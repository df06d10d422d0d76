/*
 * Turns single-finger vertical gestures into note animations: a drag moves the note by its offset
 * from the touch-down point, release or cancel snaps it back, and a tap or fling expands or
 * collapses it depending on isExpanded(). onTouch feeds every event to a GestureDetector first,
 * then applies the drag handling itself.
 */
package com.ralnotor.troposphere.troponotes.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.troponotes.anim.NoteAnimator
import com.ralnotor.troposphere.troponotes.isExpanded

class GestureHandler(
    private val animator: NoteAnimator
): View.OnTouchListener, GestureDetector.OnGestureListener {

    private val detector = GestureDetector(BaseApp.getInstance(), this)

    private var dragStart = 0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Multi-finger touches are ignored and not consumed.
        if (event.pointerCount > 1) return false

        val detected = detector.onTouchEvent(event)

        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                dragStart = event.getY(0)
            }

            MotionEvent.ACTION_MOVE -> {
                // The offset is relative to the down position, e.g. down at y 300 and a move to
                // 340 translates by 40.
                animator.updateTranslation((event.getY(0) - dragStart).toInt())
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                animator.restorePosition()
            }
        }

        return detected
    }

    override fun onDown(e: MotionEvent) = false

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (isExpanded()) animator.collapse()
        else animator.expand()
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) = false

    override fun onLongPress(e: MotionEvent) {}

    /**
     * Velocity is in pixels per second with y growing downward: a downward fling above 100
     * collapses an expanded note, an upward one below -100 expands a collapsed one.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (isExpanded()) {
            if (velocityY > 100) {
                animator.collapse()
                return true
            }

        } else if (!isExpanded() && velocityY < -100) {
            animator.expand()
            return true
        }

        return false
    }

    override fun onShowPress(e: MotionEvent) {}
}
