/*
 * Keeps one Matrix that maps the drawable onto the view. fit resets it to show the whole image
 * centred on each new drawable or size change, pinches post-scale it around the fingers' focus,
 * and drags post-translate it. After every gesture step applyMatrix re-aligns the mapped image
 * rectangle so that no gap opens at an edge. canScrollHorizontally reads the same rectangle to
 * tell a parent whether the image can still move. zoom mirrors the matrix's scale relative to the
 * fitted one and must be reset whenever the matrix is.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted into the view that zooms with two fingers (up to MAX_ZOOM) and pans while
 * zoomed; a tap clicks. While zoomed it scrolls sideways, so a pager around it does not take the
 * drag until an edge of the image is reached.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float zoom = 1;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the target zoom and turns it back into a step: at zoom 3 a scale factor
                // of 2 asks for 6, which is clamped to 4, so the step is 4/3. At zoom 1, pinching
                // in yields a step of 1 and nothing changes.
                float factor = Math.max(1, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // GestureDetector reports the distance as previous minus current position, so
                // negating it moves the image with the finger.
                matrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only confirmed single taps click, so a double tap or the end of a pinch does
                // not.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Unzoomed: the whole image centred in the view. */
    private void fit() {
        zoom = 1;
        Drawable drawable = getDrawable();
        // Without a drawable, or before layout, the matrix is left unchanged; it is applied anyway
        // so the ImageView draws with this matrix.
        if (drawable != null && getWidth() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /** Keeps the image centred on an axis where it is smaller than the view, else over the whole view. */
    private void applyMatrix() {
        RectF image = imageRect();
        matrix.postTranslate(shift(image.left, image.right, getWidth()), shift(image.top, image.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // The image fits on this axis, so it is centred: a 600px image at 100..700 in a 1000px
            // view moves by 100, to 200..800.
            return (size - end - start) / 2;
        }
        // The image is larger than the view, so any gap is pulled closed: 20..1520 moves by -20,
        // -600..900 moves by 100, and -50..1500 stays put.
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    private RectF imageRect() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getDrawable() == null) {
            return false;
        }
        RectF image = imageRect();
        // The 1px margin absorbs float rounding, so an image aligned to an edge does not report a
        // scroll of only a fraction of a pixel.
        return direction > 0 ? image.right > getWidth() + 1 : image.left < -1;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consumes every event so that both detectors keep receiving the rest of the gesture.
        return true;
    }
}
