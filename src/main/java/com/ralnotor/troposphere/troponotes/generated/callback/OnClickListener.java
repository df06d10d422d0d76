/*
 * Lets one binding serve clicks from several views: each instance remembers a source id and
 * forwards it, with the clicked view, to the listener given at construction.
 */
package com.ralnotor.troposphere.troponotes.generated.callback;

import android.view.View;

/** A click listener that hands the click to its binding with the source id it was made for. */
public final class OnClickListener implements View.OnClickListener {
    private final Listener mListener;
    private final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        mListener._internalCallbackOnClick(mSourceId, view);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, View view);
    }
}
