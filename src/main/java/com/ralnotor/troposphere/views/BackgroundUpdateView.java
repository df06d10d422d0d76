/*
 * Shows a centred line with the configured label, a space and the formatted last update time, in
 * the drawer's colours, falling back to the given defaults when the config has none.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

/**
 * The bar at the bottom of the drawer that tells when the content was last updated: the config's
 * basement_menu.background_update.label followed by the date.
 */
public class BackgroundUpdateView extends AppCompatTextView {

    public BackgroundUpdateView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Config.optColor("basement_menu.background_update.background_color", "#ffeeeeee"));
        setTextColor(Config.optColor("basement_menu.item.font.color", "#ff696969"));
        refreshView();
    }

    /**
     * Reads the last update time again on every call, so calling it after new content arrives
     * updates the bar; the constructor calls it once for the first text.
     */
    public void refreshView() {
        setText(Config.opt("basement_menu.background_update.label", "") + " " + Utils.formatDate(Utils.getLastUpdateTime()));
    }
}
