/*
 * Builds the app's fade and slide view animations through one shared set-up step, so every
 * transition runs for the same fixed time.
 */
package com.ralnotor.troposphere.core;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * The view animations of the app's transitions, all of the same length.
 */
public class LayoutAnimator {
    /**
     * Length of every animation in milliseconds, the unit setDuration takes.
     */
    private static final long DURATION = 300;

    /** Fades from one alpha to another (0 transparent, 1 opaque). */
    public static Animation getFadeAnimation(float fromAlpha, float toAlpha) {
        return setUp(new AlphaAnimation(fromAlpha, toAlpha));
    }

    /** Moves by fractions of the view's own size, e.g. from 1 (one width right) to 0. */
    public static Animation getTranslateAnimation(float fromX, float toX, float fromY, float toY) {
        return setUp(new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY));
    }

    /**
     * Both factories pass their new animation through here, so the shared timing is set in one
     * place.
     */
    private static Animation setUp(Animation animation) {
        animation.setDuration(DURATION);
        return animation;
    }
}
