/*
 * Shows a note image full screen, animating it from its place in the editor text up to full size
 * and back. showImage stores the editor and path, finds the matching NoteImageSpan and inflates
 * the layout. It waits for the first pre-draw so the root has a size, then lays the image over its
 * spot in the text and animates it outward. The close button and back both run the reverse
 * animation, which dismisses the dialog when it ends. editText and tag are lateinit and set only
 * by showImage, so it must run before the other methods.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.OneShotPreDrawListener
import com.ralnotor.troposphere.troponotes.R
import com.ralnotor.troposphere.troponotes.databinding.DialogImageBinding
import com.ralnotor.troposphere.troponotes.ui.NoteEditText
import com.ralnotor.troposphere.utils.dp
import kotlin.math.max

class ImageDialog(context: Context) : Dialog(context, R.style.ModalView) {

    lateinit var tag: String
    lateinit var editText: NoteEditText
    lateinit var binding: DialogImageBinding
    lateinit var bitmap: Bitmap

    fun showImage(editText: NoteEditText, tag: String) {
        this.editText = editText
        this.tag = tag
        // The dialog returns without showing if no span has this path or its bitmap has not loaded
        // yet.
        val span = findSpan() ?: return
        val drawable = span.drawable ?: return
        bitmap = drawable.bitmap

        binding = DialogImageBinding.inflate(layoutInflater)

        binding.close.setOnClickListener { startExitAnimation() }

        binding.image.apply image@{
            setImageBitmap(drawable.bitmap)
            // The root's width and height are zero before layout, so scale and position can only
            // be computed at the first pre-draw.
            OneShotPreDrawListener.add(this) {
                prepareView(span)
                startEnterAnimation()
            }
        }

        setContentView(binding.root)
        show()
    }

    /**
     * Returns the first span getSpans gives whose path equals tag, or null if there is none; the
     * editor text must not be null.
     */
    private fun findSpan(): NoteImageSpan? = editText.text!!.run {
            getSpans(0, length, NoteImageSpan::class.java)
    }.onEach {
        if (it.path == tag) {
            return it
        }
    }.let { null }

    private fun prepareView(span: NoteImageSpan) {
        getScale(span.drawable!!).let {
            binding.image.scaleX = it
            binding.image.scaleY = it
            binding.image.translationY = getImagePosition(it, span)
        }
    }

    /**
     * The larger of the two ratios makes the image match the dialog's size at its in-text size;
     * for example, bounds of 540x400 in a 1080x1920 root give max(0.5, 0.208) = 0.5.
     */
    private fun getScale(drawable: Drawable): Float = max(
            drawable.bounds.right.toFloat() / binding.root.width,
            drawable.bounds.bottom.toFloat() / binding.root.height
        )

    /**
     * The offset is span.top less the scroll of the editor's parent plus dp(9). It is corrected by
     * half the gap between the scaled root height and the drawable height, and by half the root's
     * shrink, because scaling pivots on the view's centre by default.
     */
    private fun getImagePosition(scale: Float, span: NoteImageSpan): Float =
        span.top - (editText.parent as ViewGroup).scrollY +
                dp(9) - (
                (binding.root.height.toFloat() * scale - span.drawable!!.bounds.bottom) / 2 +
                        (binding.root.height.toFloat() - binding.root.height.toFloat() * scale) / 2)

    /**
     * This starts from the state prepareView set and animates to zero translation and scale 1 over
     * 200 ms while the backdrop fades in from 0.2.
     */
    private fun startEnterAnimation() {
        binding.background.apply background@{
            this@background.alpha = 0.2f
            animate().alpha(1f).setDuration(200)
        }
        binding.image.animate().apply {
            withLayer()
            interpolator = AccelerateDecelerateInterpolator()
            duration = 200
            translationY(0f)
            scaleX(1f)
            scaleY(1f)
        }
    }

    @Deprecated("deprecated")
    override fun onBackPressed() {
        startExitAnimation()
    }

    /**
     * Scale and position are recomputed from the span's current state, so the image shrinks back
     * to where it sits now.
     */
    private fun startExitAnimation() {
        val span = findSpan() ?: return
        val drawable = span.drawable ?: return

        val scale = getScale(drawable)
        val position = getImagePosition(scale, span)

        binding.background.apply { animate().alpha(0f).setDuration(200) }
        binding.image.animate().apply {
            withLayer()
            interpolator = AccelerateDecelerateInterpolator()
            duration = 200
            translationY(position)
            scaleX(scale)
            scaleY(scale)
            // Dismissing only at the end of the animation keeps the exit visible.
            withEndAction {
                dismiss()
            }
        }
    }
}
