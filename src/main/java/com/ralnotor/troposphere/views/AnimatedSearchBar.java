/*
 * A LinearLayout that shows and hides its cancel child with translate animations from
 * LayoutAnimator and tells one listener whenever the room left for the search field may have
 * changed. Showing the button, the end of hiding it and every size change the layout reports all
 * call the listener.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.LayoutAnimator;

/**
 * The bar around a search field. Its cancel button (id cancel), when it has one, slides in from
 * the right in search mode. The listener hears each change of the room the field has: a new bar
 * size, or the button shown or hidden.
 */
public class AnimatedSearchBar extends LinearLayout {

    public interface AnimatedSearchListener {
        void searchSizeChanged();
    }

    private AnimatedSearchListener listener;

    public AnimatedSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSearchSizeListener(AnimatedSearchListener listener) {
        this.listener = listener;
    }

    public void showButton() {
        View cancel = findViewById(R.id.cancel);
        // The button is made visible before its animation starts, so it takes its place in the
        // layout at once and the listener is told right away.
        cancel.setVisibility(VISIBLE);
        cancel.startAnimation(LayoutAnimator.getTranslateAnimation(1, 0, 0, 0));
        sizeChanged();
    }

    /** Hides the cancel button, sliding it out to the right when animate is true. */
    public void hideButton(boolean animate) {
        final View cancel = findViewById(R.id.cancel);
        // Without animation the button leaves the layout and the listener is told at once.
        if (!animate) {
            cancel.setVisibility(GONE);
            sizeChanged();
            return;
        }
        Animation out = LayoutAnimator.getTranslateAnimation(0, 1, 0, 0);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ending through hideButton(false) means the button keeps its layout room while it
                // slides out and gives it up, with the listener call, only when the animation
                // ends.
                hideButton(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        cancel.startAnimation(out);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change the layout reports also goes to the listener, after the superclass
        // handling.
        sizeChanged();
    }

    private void sizeChanged() {
        // The listener is optional; with none set, changes are not reported.
        if (listener != null) {
            listener.searchSizeChanged();
        }
    }
}
