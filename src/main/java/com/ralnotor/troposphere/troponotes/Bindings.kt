/*
 * Data-binding adapters that style views from the mod configuration, plus a keyboard helper for
 * EditText. The color adapters look colors up in the mod's Colors, by id through the activity cast
 * to TropoNotesController or by label through notesController(). They paint a solid rounded
 * GradientDrawable as the view background. The font adapter applies a Font, optionally as a
 * stateless variant. The margin adapter rewrites the left margin in place, and showKeyboard
 * focuses the field before requesting the soft input.
 */
package com.ralnotor.troposphere.troponotes

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.BindingAdapter

import com.ralnotor.troposphere.troponotes.anim.notesController
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.Utils

@BindingAdapter(value = ["android:colorId", "android:selectedColor"], requireAll = false)
fun ImageView.bindColorId(colorId: Int, selectedColor: String?) {
    // The cast throws ClassCastException unless the view's context is a TropoNotesController;
    // colors[colorId] is null past the configured array or, with no config, at or beyond
    // DEFAULT_COLOR_COUNT.
    val colorObject = (context as TropoNotesController).mod.colors[colorId]

    if (colorObject == null) {
        // INVISIBLE keeps the swatch's layout space, so the remaining swatches do not shift.
        visibility = View.INVISIBLE
        return
    }

    // The label is stored as the tag so the selection check below compares labels, not ids.
    tag = colorObject[LABEL]

    // Passing the same color twice makes the gradient a solid fill.
    val colors = Utils.string2color(colorObject.getString(CODE)).let { intArrayOf(it, it) }

    val shape = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors)
    // Half of button_size as the radius turns a button_size-square view into a circle.
    shape.cornerRadius = context.resources.getDimension(R.dimen.button_size) / 2

    // A null selectedColor never equals a non-null label, so no swatch gets the gray ring.
    if (tag == selectedColor) {
        shape.setStroke(Utils.dp2px(3f), Color.GRAY)
    }

    background = shape
}

@BindingAdapter(value = ["android:bulletColor", "android:bulletText"], requireAll = true)
fun ImageView.bindBulletColor(selectedColor: String?, bulletText: String?) {
    if (TextUtils.isEmpty(bulletText)) {
        // Null or empty bullet text removes the bullet and its space entirely.
        visibility = View.GONE
        return
    }

    // Needed because an earlier call may have set GONE on the same view.
    visibility = View.VISIBLE

    // getColorValue gives TRANSPARENT for a null or unknown label, so such a bullet has no fill.
    val colors = notesController().mod.colors.getColorValue(selectedColor)
        .let { intArrayOf(it, it) }

    val shape = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors)

    if (selectedColor.isNullOrEmpty()) {
        // With no color chosen, the thin gray outline keeps the transparent bullet visible.
        shape.setStroke(Utils.dp2px(1f), Color.GRAY)
    }

    shape.cornerRadius = context.resources.getDimension(R.dimen.bullet_size) / 2

    background = shape
}

@BindingAdapter(value = ["android:tropoFont", "android:stateless"], requireAll = false)
fun TextView.bindFont(font: Font?, stateless: Boolean? = false) {
    // A null font leaves the current typeface untouched.
    if (font == null) {
        return
    }

    // Only an explicit true takes the stateless path; null and false apply the font as given.
    if (stateless == true) {
        Font(font).forceStateless().setFont(this)
    } else {
        font.setFont(this)
    }
}

@BindingAdapter("android:marginStart")
fun View.bindMarginStart(marginStart: Int) {
    // Throws if the parent's layoutParams are not MarginLayoutParams; only the left slot gets the
    // new value, and top, right and bottom are kept.
    val marginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
    marginLayoutParams.setMargins(
        marginStart,
        marginLayoutParams.topMargin,
        marginLayoutParams.rightMargin,
        marginLayoutParams.bottomMargin
    )
    // Reassigning layoutParams requests a new layout so the change shows.
    layoutParams = marginLayoutParams
}

fun EditText.showKeyboard(setCursorAtEnd: Boolean = false) {
    // Focus comes first because showSoftInput targets the focused view.
    requestFocus()
    context.getSystemService(Context.INPUT_METHOD_SERVICE).let { it as InputMethodManager }
        .showSoftInput(this, 0)

    if (setCursorAtEnd) {
        // Posted so the cursor moves after pending work on the view queue; for text "abc" it lands
        // at 3.
        post { setSelection(text.length) }
    }
}
