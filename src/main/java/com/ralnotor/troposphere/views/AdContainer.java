/*
 * A FrameLayout placeholder that takes an ad handler and ad data but never reads them, and sets
 * itself GONE when created.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.widget.FrameLayout;

import org.telvono.JSONObject;

/**
 * The ad slot of a web view. No ad service is part of this app, so the slot stays empty and hidden.
 */
public class AdContainer extends FrameLayout {

    public AdContainer(Context context, Object adHandler, JSONObject adData) {
        super(context);
        setVisibility(GONE);
    }
}
