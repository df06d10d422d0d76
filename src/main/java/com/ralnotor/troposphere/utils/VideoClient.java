/*
 * Shows a web page's full-screen video by adding the view WebView hands over to the activity
 * window's decor view, over everything else in the window, and removes it when full screen ends;
 * the two fields hold the shown view and its callback between those calls.
 */
package com.ralnotor.troposphere.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.LayoutManager;

/**
 * The chrome client of web views that play video: a video the page puts in full screen is shown
 * over the whole window until the page or the user leaves full screen.
 */
public class VideoClient extends WebChromeClient {
    private View video;
    private CustomViewCallback callback;

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one video is shown at a time: a second request is declined at once by reporting its
        // view hidden.
        if (video != null) {
            callback.onCustomViewHidden();
            return;
        }
        video = view;
        this.callback = callback;
        ((ViewGroup) TroposphereActivity.getActivity().getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (video != null) {
            // The callback runs before the fields are cleared, and clearing them lets the next
            // onShowCustomView be accepted; a hide with nothing shown does nothing.
            LayoutManager.clearParentView(video);
            callback.onCustomViewHidden();
            video = null;
            callback = null;
        }
    }
}
