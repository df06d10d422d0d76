/*
 * Runs the note editing overlay: show(note, expand) inflates the layout, loads the note's
 * serialized content and builds a NoteAnimator whose callbacks save the note and hide or show the
 * tab bars. The binding and animator are created only in show(note, expand), so every other method
 * here needs that call to come first. Color picking, photo insertion behind a one-time disclaimer,
 * and upkeep of image spans on text edits all write back through updateText into the observable
 * fields the layout reads. The show(callback) and hide(callback) transitions are refused if
 * another one began less than 300 ms before.
 */
package com.ralnotor.troposphere.troponotes

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.PaintDrawable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.doOnPreDraw
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import com.ralnotor.troposphere.troponotes.analytics.NotesAnalytics
import com.ralnotor.troposphere.troponotes.anim.NoteAnimator
import com.ralnotor.troposphere.troponotes.anim.fadeIn
import com.ralnotor.troposphere.troponotes.anim.fadeOut
import com.ralnotor.troposphere.troponotes.databinding.ImageDisclaimerDialogBinding
import com.ralnotor.troposphere.troponotes.databinding.NotesEditViewBinding
import com.ralnotor.troposphere.troponotes.photo.NoteImageSpan
import com.ralnotor.troposphere.troponotes.photo.PhotoHandler
import com.ralnotor.troposphere.troponotes.photo.deserializeText
import com.ralnotor.troposphere.troponotes.photo.getSerializedText
import com.ralnotor.troposphere.troponotes.photo.serializeText
import com.ralnotor.troposphere.troponotes.photo.setSerializedText
import com.ralnotor.troposphere.troponotes.photo.toSrc
import com.ralnotor.troposphere.troponotes.ui.GestureHandler
import com.ralnotor.troposphere.troponotes.ui.hasKeyboard
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.dp
import com.ralnotor.troposphere.utils.hideKeyboard
import java.io.File
import org.telvono.JSONObject

/**
 * The inflated layout gets this instance as its view variable, so its fields and click handlers
 * are read and called from the layout.
 */
class NotesView(val controller: TropoNotesController) {
    /**
     * Both lateinit fields are assigned only in show(note, expand); touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var animator: NoteAnimator
    lateinit var binding: NotesEditViewBinding

    /**
     * Holds the color key rather than the drawn color value, and null means no color; note() saves
     * it as "color".
     */
    val selectedColor = ObservableField<String>()
    val text = ObservableField<String>()
    /**
     * Summary text, built by updateText from the same content as text.
     */
    val textShort = ObservableField<String>()
    val textGravity = ObservableInt(Gravity.CENTER)
    var category: String? = null
    /**
     * True while this class edits the text itself, so onTextChanged returns at once instead of
     * reacting to its own changes.
     */
    private var skipImageIntegrityCheck = false
    /**
     * Starts at 0, so the first show or hide is never blocked by the 300 ms check.
     */
    var transitionStart: Long = 0

    private val layoutManager
        get() = controller.manager.layoutManager

    fun show(note: JSONObject?, expand: Boolean) {
        isExpanded = expand
        binding =
            NotesEditViewBinding.inflate(
                controller.layoutInflater,
                layoutManager.getOverlayLayout() as ViewGroup,
                false
            ).apply {
                editText.movementMethod = LinkMovementMethod.getInstance()
                note?.let {
                    editText.setSerializedText(it.optString("content"))
                }
                view = this@NotesView
                hasKeyboard = com.ralnotor.troposphere.troponotes.ui.hasKeyboard
            }
        // Must run after binding is assigned, since updateText may rewrite binding.editText.
        updateText(note?.optString("content"))

        animator =
            NoteAnimator(
                binding,
                controller.baseUrl,
                { saveNote() },
                controller.mod.isHidden,
                { hideTabBar() },
                { showTabBar() }
            )

        // Touches on the gesture area drive the animator, while a plain click closes the edit
        // view.
        binding.gestureHandler.setOnTouchListener(GestureHandler(animator))
        binding.gestureHandler.setOnClickListener {
            controller.closeEditView()
        }

        setNoteColor(note?.optString("color"))

        binding.controller = controller
        binding.colorChooserLayout.view = this
        layoutManager.setNotes(binding.root)

        // Width is only known once the layout is measured, so the translation and the optional
        // expand wait for the first pre-draw.
        binding.noteEditLayout.doOnPreDraw { childView ->
            animator.setTranslation(childView.measuredWidth)
            if (isExpanded) {
                animator.expand()
            }
        }
    }

    private fun updateText(noteContent: String?) {
        // For example, null or "" gives "tap to add note", "<img src…" gives "...", and "milk"
        // stays "milk".
        val shortText =
            if (noteContent.isNullOrEmpty()) {
                "tap to add note"
            } else if (noteContent.startsWith("<img")) {
                "..."
            } else {
                noteContent
            }
        textShort.set(shortText)
        removeObjCharAfterDeletingImage(noteContent)
        // Gets the content as passed in, even when the line above stripped object chars from the
        // EditText.
        text.set(noteContent)
    }

    /**
     * In case an image is deleted, we need to remove the object char (\uFFFC) as well, otherwise an invisible char will remain
     * in the EditText. This will add one more line in the view, and the image position will shift, making the integrity check
     * fail in the {@link onTextChanged} function, which will delete the image.
     */
    private fun removeObjCharAfterDeletingImage(noteContent: String?) {
        if (noteContent?.contains(0xFFFC.toChar()) == true) {
            // One back from the current selection; the result is clamped to 0..len, so selection 0
            // gives 0, and 10 with a new length of 8 gives 8.
            val cursorPosition = binding.editText.selectionStart - 1
            binding.editText.setSerializedText(noteContent.replace("\uFFFC", ""))
            val len = binding.editText.text.toString().length
            val newCursorPosition = if (cursorPosition <= len) Math.max(0, cursorPosition) else len
            binding.editText.setSelection(newCursorPosition)
        }
    }

    /**
     * Only collapses when expanded; otherwise it does nothing.
     */
    fun close() {
        if (isExpanded) {
            animator.collapse()
        }
    }

    private fun saveNote() {
        val note = note()
        controller.saveNote(note)
    }

    /**
     * Built from the EditText's serialized text, the color key and category, so it reflects what
     * is on screen at save time.
     */
    private fun note(): JSONObject =
        Utils.json(
            "content",
            binding.editText.getSerializedText(),
            "color",
            selectedColor.get(),
            "category",
            category
        )

    // Null representing no color selected
    private fun setNoteColor(color: String?) {
        // The default background is the fallback for a null or unlisted color.
        val colorValue = controller.mod.colors.getColorValue(color, DEFAULT_BACKGROUND_COLOR)
        val drawable =
            PaintDrawable(colorValue).apply { setCornerRadius(8.0f) }
        selectedColor.set(color)
        binding.noteBackground.background = drawable
    }

    fun showColorChooser(v: View) {
        fadeIn(binding.colorChooserLayout.root)
        // Translucent black (ARGB alpha 0x22); the radii array lists x/y pairs for top-left,
        // top-right, bottom-right and bottom-left, so only the top two corners are rounded.
        binding.overlay.background =
            GradientDrawable().apply {
                setColor(0x22000000)
                val cr = dp(controller.mod.notesList.cornerRadius).toFloat()
                cornerRadii = floatArrayOf(cr, cr, cr, cr, 0f, 0f, 0f, 0f)
            }
        fadeIn(binding.overlay)
    }

    fun setColor(v: View) {
        // Tapping the color that is already selected clears it: with "red" selected, tapping "red"
        // gives null.
        var newColor = v.tag as String?
        // "no color" represents null selection
        if (newColor == selectedColor.get()) {
            newColor = null
        }
        setNoteColor(newColor)
        closeColorChooser()
        NotesAnalytics.onColorSet(
            controller.baseUrl,
            newColor,
            controller.mod.colors.getColorValue(newColor).toHexColor()
        )
    }

    /**
     * v is only there so the layout can bind this as a click handler; the default lets setColor
     * call it with no view.
     */
    @Suppress("UNUSED_PARAMETER")
    fun closeColorChooser(v: View? = null) {
        fadeOut(binding.colorChooserLayout.root)
        fadeOut(binding.overlay)
    }

    fun addPhoto(v: View) {
        // Without the recorded permission, the photo is taken only if the user accepts the
        // disclaimer dialog.
        if (!controller.isImagePermissionGranted()) {
            showImageDisclaimer()
            return
        }

        PhotoHandler(this).takePhoto()
    }

    private fun showImageDisclaimer() {
        val disclaimerBinding =
            ImageDisclaimerDialogBinding.inflate(
                controller.layoutInflater
            )
        val appName = Config.getString("name")
        val message =
            "$appName stores your images on your device, when you are not logged in. If you are logged in, " +
            "images will be transmitted and stored on cloud servers to enable synchronizing notes across your devices."

        disclaimerBinding.info.setText(message)
        val dialog =
            AlertDialog.Builder(controller)
                .setView(disclaimerBinding.root)
                .create()

        disclaimerBinding.accept.setOnClickListener {
            // Recorded before taking the photo, so later addPhoto calls go straight to the camera.
            controller.setImagePermissionGranted(true)

            PhotoHandler(this).takePhoto()
            dialog.dismiss()
        }

        disclaimerBinding.cancel.setOnClickListener {
            controller.setImagePermissionGranted(false)
            dialog.dismiss()
        }

        dialog.show()
    }

    fun onPhotoTaken(photo: File) {
        // The image source is added on a new line after the current content, keeping the image on
        // its own line.
        val serializedImage = binding.editText.getSerializedText() + "\n" + photo.name.toSrc()
        val deserializedImage = binding.editText.deserializeText(serializedImage)
        // The flag covers only the setText below, so the text-change handler skips that edit;
        // updateText then runs with the flag back off.
        skipImageIntegrityCheck = true
        binding.editText.setText(deserializedImage)
        binding.editText.setSelection(deserializedImage.length)
        skipImageIntegrityCheck = false
        updateText(binding.editText.getSerializedText())
        NotesAnalytics.onPictureAdd(controller.baseUrl)
    }

    /**
     * Called for each text change; it keeps every image span on its own line by checking the
     * characters on both sides of it.
     */
    fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (skipImageIntegrityCheck) {
            return
        }
        if (s is SpannableStringBuilder) {
            val imageSpans =
                s.getSpans(0, s.length, NoteImageSpan::class.java) ?: return
            // Set before the loop, because the inserts on s below can call this handler again and
            // must be skipped.
            this.skipImageIntegrityCheck = true
            // if true, ensure that new line is removed after images; if false, ensure that new line is inserted
            // after/before images
            val removeText = count < before
            imageSpans.forEach { span ->
                val position = s.getSpanStart(span)
                // Checks the characters just after and just before the image's object char; after
                // first, so a newline put in before the image does not shift the index checked after.
                ensureNewLinePosition(s, span, position + 1, removeText)
                ensureNewLinePosition(s, span, position - 1, removeText)
            }
            // The edited text is serialized again so text and textShort follow the fixed spans.
            updateText(serializeText(s))
        }
        // Also reached when s is not a SpannableStringBuilder, leaving the flag off.
        this.skipImageIntegrityCheck = false
    }

    /**
     * Ensures a newline at newLinePosition: if any other char is there, the span is dropped on a
     * deletion, or a newline is inserted on the image's side when text was added.
     */
    private fun ensureNewLinePosition(
        spannableBuilder: SpannableStringBuilder,
        span: NoteImageSpan,
        newLinePosition: Int,
        textRemoved: Boolean
    ) {
        // An image at index 0 has nothing before it to check.
        if (newLinePosition < 0) {
            return
        }
        // At or past the end, the span is dropped: in a length-5 text with an image at 4, index 5
        // is checked and the span removed.
        if (spannableBuilder.length <= newLinePosition) {
            spannableBuilder.removeSpan(span)
            return
        }
        val char = spannableBuilder[newLinePosition]
        if (char != '\n') {
            if (textRemoved) {
                // If text is removed, the image is likely removed too, removing span and leaving the rest of the char
                spannableBuilder.removeSpan(span)
            } else {
                // add a new line between the character and the image
                val beforeImage = newLinePosition < spannableBuilder.getSpanStart(span)
                spannableBuilder.insert(if (beforeImage) newLinePosition + 1 else newLinePosition, "\n")
            }
        }
    }

    fun toggleKeyboard(v: View) {
        // Chooses by the shared hasKeyboard observable rather than by querying the IME.
        if (hasKeyboard.get()) {
            binding.editText.hideKeyboard()
        } else {
            binding.editText.showKeyboard(true)
        }
    }

    fun onOrientationChanged() {
        controller.postDelayed(
            {
                // Round-trips the content through serialization 150 ms after the change,
                // rebuilding the text and its image spans.
                binding.editText.setSerializedText(binding.editText.getSerializedText())
            },
            150L
        )
    }

    fun hide(callback: (Boolean) -> Unit) {
        // A call within 300 ms of the last show or hide is refused with false, and nothing moves.
        if (isTransitionInProgress()) {
            callback(false)
            return
        }
        binding.noteEditLayout.run {
            // Gestures stay off while hidden; show(callback) turns them back on only when its
            // animation ends.
            binding.gestureHandler.isEnabled = false

            animate().translationYBy(HIDE_DISTANCE).alpha(0.0f)
            // Tells the animator the layout is shifted by HIDE_DISTANCE, and show(callback) resets
            // it to 0.
            animator.externalTranslation = HIDE_DISTANCE.toInt()
        }

        callback(true)
        transitionStart = System.currentTimeMillis()
    }

    fun show(callback: (Boolean) -> Unit) {
        if (isTransitionInProgress()) {
            callback(false)
            return
        }
        binding.noteEditLayout.run {
            visibility = View.VISIBLE
            animate()
                .translationYBy(-HIDE_DISTANCE)
                .alpha(1.0f)
                .withEndAction { binding.gestureHandler.isEnabled = true }

            animator.externalTranslation = 0
        }

        transitionStart = System.currentTimeMillis()

        callback(true)
    }

    private fun hideTabBar() {
        // Both the normal and the floating tab bar are hidden through action URLs that the manager
        // handles.
        controller.manager.handleUrl(Utils.createActionUrl("tabbar", "hide"))
        controller.manager.handleUrl(Utils.createActionUrl("floatingtabbar", "hide"))
    }

    private fun showTabBar() {
        controller.manager.handleUrl(Utils.createActionUrl("tabbar", "show"))
        controller.manager.handleUrl(Utils.createActionUrl("floatingtabbar", "show"))
    }

    /**
     * Checks if a show/hide transition started less than 300 ms ago.
     */
    private fun isTransitionInProgress(): Boolean {
        val currentTime = System.currentTimeMillis()
        // For example, with transitionStart 1000, time 1250 gives 250 and true, and 1300 gives
        // false.
        return currentTime - transitionStart < 300
    }

    fun expand() {
        animator.expand()
    }

    fun collapse() {
        // Unlike close(), this collapses whether or not isExpanded is set.
        animator.collapse(true)
    }
}
