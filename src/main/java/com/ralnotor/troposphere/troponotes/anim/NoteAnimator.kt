/*
 * Slides a note between expanded and collapsed by moving noteEditLayout vertically. One
 * translation value is the shared state, clamped to 0 (expanded) through height - minHeight +
 * externalTranslation (collapsed). setTranslation applies it and then clips and fades the title,
 * shifts the views below it and turns the arrow. Layout changes refresh the measured geometry, and
 * expand and collapse animate the value through ObjectAnimator, which reaches setTranslation and
 * setFraction by property name.
 */
package com.ralnotor.troposphere.troponotes.anim

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import androidx.core.view.OneShotPreDrawListener
import com.ralnotor.troposphere.troponotes.isExpanded
import com.ralnotor.troposphere.troponotes.setExpanded
import com.ralnotor.troposphere.troponotes.showKeyboard
import com.ralnotor.troposphere.troponotes.analytics.NotesAnalytics
import com.ralnotor.troposphere.troponotes.databinding.NotesEditViewBinding
import com.ralnotor.troposphere.troponotes.ui.NoteLayoutListener
import com.ralnotor.troposphere.utils.dp
import com.ralnotor.troposphere.utils.hideKeyboard

class NoteAnimator(
    val binding: NotesEditViewBinding,
    val url: String,
    val save: () -> Unit,
    isHidden: Boolean,
    private val onExpand: () -> Unit,
    private val onCollapse: () -> Unit
) : NoteLayoutListener {
    private val lineHeight = dp(40)
    /**
     * Part of the note still shown when collapsed; 0 when hidden so it can slide fully away.
     */
    var minHeight = if(isHidden) 0 else dp(70)
    private var height: Int = 0
    private var translation: Int = 0
    var externalTranslation: Int = 0
    /**
     * Set while an expand or collapse runs; new requests are ignored until onAnimationEnd clears
     * it.
     */
    private var animating: Boolean = false
    private var titleTop: Int = 0
    private var titleBottom: Int = 0
    /**
     * Reused clip rectangle; only right and bottom are ever set, so left and top stay 0.
     */
    private val rect = Rect()

    init {
        binding.noteEditLayout.noteLayoutListener = this
    }

    override fun onLayoutChanged() {
        height = binding.noteEditLayout.measuredHeight
        titleTop = binding.title.top()
        titleBottom = binding.title.bottom
        val collapsedTranslation = height - minHeight + externalTranslation
        // Waits until just before the next draw, then snaps a note that is not expanded to its
        // collapsed position.
        OneShotPreDrawListener.add(binding.noteEditLayout) {
            if (!isExpanded()) {
                setTranslation(collapsedTranslation)
            }
        }
    }

    /**
     * Moves by a delta from the current on-screen offset, such as a drag step; setTranslation
     * clamps the result.
     */
    fun updateTranslation(difference: Int) {
        setTranslation(binding.noteEditLayout.translationY.toInt() + difference)
    }

    fun setTranslation(translation: Int) {
        // Leaving the fully expanded position hides the keyboard.
        if(this.translation == 0 && translation > 0) {
            binding.editText.hideKeyboard()
        }
        this.translation = Math.max(0, Math.min(
                height - minHeight + externalTranslation, translation))
        binding.noteEditLayout.translationY = this.translation.toFloat()
        // The title is handled first because its returned clip is the offset for the views below
        // it.
        applyScrollViewTransformation(clip = applyTitleTransformation())
        applyArrowTransformation()
    }

    private fun applyTitleTransformation(): Int {
        //Clipping title of the textView
        val measuredHeight = binding.title.measuredHeight
        // Example with lineHeight 40 px, height 500, titleTop 20, a 60 px title and translation
        // 400: min(60, 40) = 40 px stay visible, alpha is 40/60/2 ≈ 0.33, and the return value 40
        // - 60 = -20 shifts the views below up by 20.
        val visibleTitleHeight =
            Math.max(0, Math.min(measuredHeight, (height - titleTop - lineHeight - translation)))
        clipHeight(binding.title, visibleTitleHeight)
        //fading out if title is not fully visible
        binding.title.alpha = if (visibleTitleHeight < measuredHeight)
            visibleTitleHeight.toFloat() / binding.title.measuredHeight / 2f else 1f

        //Adding clip for the title textView and short textView on transformation
        return Math.min(measuredHeight, (height - titleTop - lineHeight - translation)) -
                measuredHeight
    }

    private fun applyScrollViewTransformation(clip: Int) {
        //Vertically translating the views below the title
        binding.noteBackground.translationY = clip.toFloat()
        // Goes from 2 at translation 0 down to 0 when fully collapsed, passing 1 halfway.
        binding.noteBackground.alpha = (1f - translation.toFloat() / (height - minHeight +
                externalTranslation)) * 2f

        binding.textShort.translationY = clip.toFloat()
        binding.bullet.translationY = clip.toFloat()
    }

    private fun applyArrowTransformation() {
        // 180 degrees when expanded, 0 when collapsed.
        binding.arrow.rotation = (1f - translation.toFloat() / (height - minHeight +
                externalTranslation)) * 180f
    }

    private fun clipHeight(view: View, value: Int) {
        if(value >= view.measuredHeight) {
            view.clipBounds = null
        } else {
            rect.right = view.measuredWidth
            rect.bottom = value
            view.clipBounds = rect
        }
    }

    // Top offset of this view relative to the note edit layout
    private fun View.top(): Int {
        // Sums tops up the parent chain, so the view must sit inside noteEditLayout; otherwise the
        // cast fails once the chain leaves the view tree.
        val parent = this.parent as View
        if(parent == binding.noteEditLayout) {
            return this.top
        } else {
            return this.top + parent.top()
        }
    }

    fun expand() {
        if(animating) return
        animating = true
        // Time scales with the remaining distance: with a range of 430 and translation 215, 0.5 ×
        // 300 = 150 ms, and never under 100 ms.
        val duration = Math.max(MIN_ANIMATION_DURATION,
                translation / ((height - minHeight).toFloat() + externalTranslation) *
                        EXPAND_ANIMATION_DURATION).toLong()
        val animator = ObjectAnimator.ofInt(this, "translation", translation, 0).setDuration(duration)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                setExpanded(true)
                animating = false
                // An empty note opens with the keyboard; only a note with text is logged as
                // opened.
                if(TextUtils.isEmpty(binding.editText.text)) {
                    binding.editText.showKeyboard()
                } else {
                    NotesAnalytics.onOpen(url)
                }
                onExpand()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        animator.start()
    }

    fun collapse(shouldHideKeyboard: Boolean = true) {
        if(animating) return
        animating = true
        if(shouldHideKeyboard) {
            binding.editText.hideKeyboard()
        }
        val fraction = (translation.toFloat() / (height - minHeight +
                externalTranslation).toFloat())
        val duration = Math.max(MIN_ANIMATION_DURATION,
                (1f - fraction) * COLLAPSE_ANIMATION_DURATION).toLong()
        // Animates "fraction" through setFraction, which maps 0..1 onto the translation range;
        // from fraction 0.5 the duration is 0.5 × 250 = 125 ms.
        val animator = ObjectAnimator.ofFloat(this, "fraction", fraction, 1f).setDuration(duration)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                setExpanded(false)
                animating = false
                onCollapse()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        animator.start()
        // Saves as soon as the animation starts, not when it ends.
        save()
    }

    fun setFraction(fraction: Float) {
        setTranslation((fraction * (height - minHeight + externalTranslation)).toInt())
    }

    fun restorePosition() {
        // Past half the range the note settles collapsed, otherwise expanded; with a range of 430,
        // translation 216 collapses and 215 expands.
        if(translation > ((height - minHeight + externalTranslation) / 2)) {
            collapse()
        } else {
            expand()
        }
    }
}
