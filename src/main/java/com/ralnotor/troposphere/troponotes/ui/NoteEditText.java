/*
 * Wraps the framework's touch handling so that a tap whose handling sets imageClicked has its
 * cursor move undone and the keyboard hidden. refresh reapplies the same text while keeping the
 * selection.
 */
package com.ralnotor.troposphere.troponotes.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.ralnotor.troposphere.utils.ExtensionsKt;

/**
 * The note's text field. A tap on an inline image opens the image (ClickableImageSpan sets
 * imageClicked), so that tap neither moves the cursor nor keeps the keyboard up.
 */
public class NoteEditText extends AppCompatEditText {
    private boolean imageClicked;

    public NoteEditText(Context context) {
        super(context);
    }

    public NoteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isImageClicked() {
        return imageClicked;
    }

    public void setImageClicked(boolean imageClicked) {
        this.imageClicked = imageClicked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The selection is saved first because super.onTouchEvent may move the cursor; the flag is
        // cleared afterwards so only that one tap is treated as an image tap.
        int start = getSelectionStart();
        int end = getSelectionEnd();
        boolean handled = super.onTouchEvent(event);
        if (imageClicked) {
            imageClicked = false;
            setSelection(start, end);
            ExtensionsKt.hideKeyboard(this);
        }
        return handled;
    }

    /** Lays the text out again, so image spans are measured anew once their bitmap is set. */
    public void refresh() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        // setText resets the cursor, hence the saved selection.
        setText(getText());
        setSelection(start, end);
    }
}
