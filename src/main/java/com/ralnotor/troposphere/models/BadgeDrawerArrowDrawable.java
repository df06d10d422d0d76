/*
 * Draws the drawer toggle's arrow and, when text is set, a red circle with white centred text over
 * its top right corner; setText invalidates the drawable so the badge is drawn again.
 */
package com.ralnotor.troposphere.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer toggle's icon with a badge: a red dot in its top right corner showing the text,
 * drawn while the text is not empty.
 */
public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String text;

    public BadgeDrawerArrowDrawable(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** null or "" hides the badge. */
    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (text == null || text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // For 48 px bounds this gives radius 12, a centre 12 px in from the right and top edges,
        // and a text size of 16.8.
        float radius = bounds.width() / 4f;
        float x = bounds.right - radius;
        float y = bounds.top + radius;
        paint.setColor(Color.RED);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius * 1.4f);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // and centres the glyphs on y.
        canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
