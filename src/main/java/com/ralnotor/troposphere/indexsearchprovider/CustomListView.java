/*
 * A ListView that calls a listener when a touch ends on no row, and still passes every event on to
 * the list.
 */
package com.ralnotor.troposphere.indexsearchprovider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that also reports taps that land on no row, such as the empty area below the last one.
 */
public class CustomListView extends ListView {

    public interface OnNoItemClickListener {
        void onNoItemClick();
    }

    private OnNoItemClickListener onNoItemClickListener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnNoItemClickListener(OnNoItemClickListener listener) {
        onNoItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any gesture whose final touch lands outside the rows counts, a drag included; the event
        // is not consumed, so scrolling and row clicks behave as before.
        if (event.getAction() == MotionEvent.ACTION_UP && onNoItemClickListener != null
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
            onNoItemClickListener.onNoItemClick();
        }
        return super.onTouchEvent(event);
    }
}
