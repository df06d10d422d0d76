/*
 * Opens Android's share chooser for the "share" action, sending the action's title and url as one
 * plain-text message. The chooser caption is a localized label that init loads once into the title
 * field. Jumps are passed to the base class and then always answered with false.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Intent;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.telvono.JSONObject;

@TroposphereController
public class ShareActionsController extends Controller {

    private String title;
    
    public ShareActionsController(NavigationManager manager) {
        super(manager);
    }
    
    @Override
    protected void init() throws Exception {
        title = Config.getString(getAddress("lang.label.android_share_with"));
    }
    
    @Override
    public boolean handleJump(final CacheResponse response) {
        super.handleJump(response);
        
        return false;
    }

    @Override
    public void handleAction(String action, final JSONObject params, Object sessionTag, NavigationManager.ActionRequestListener listener) {
        if (action.equals("share")) {
            final String url = params.optString("url");
            // This local title comes from the action params and shadows the field. The field is
            // reached below as ShareActionsController.this.title and serves only as the chooser
            // caption.
            final String title = params.optString("title");
            
            
            // The intent is built and started inside a Runnable posted to the activity's handler,
            // not directly on the thread that called handleAction.
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Title and URL are joined with one space: title "News" and url "u" give "News
                    // u".
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", title, url));
                    sendIntent.setType("text/plain");
                    // Prestitial display is switched off on the activity just before the chooser
                    // is started.
                    TroposphereActivity.getActivity().setPrestitialAllowed(false);
                    TroposphereActivity.getActivity().startActivity(Intent.createChooser(sendIntent, ShareActionsController.this.title));    
                }
            });
            
        }
    }
}
