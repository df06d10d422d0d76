/*
 * Inflates the font settings layout into an indicator container and connects its two HtmlViews to
 * one controller: a fixed-height navbar that does not scroll, and a content view that has an
 * indicator. Callers reach both through the getters and can hide the navbar.
 */
package com.ralnotor.troposphere.views;

import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Utils;

public class FontSettingsView extends IndicatorContainer {

    private final HtmlView navbar;
    private final HtmlView html;

    public FontSettingsView(Controller controller) {

        super(TroposphereActivity.getActivity());

       	TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.font_settings, this);

        navbar = findViewById(R.id.navbar);
        html = findViewById(R.id.html);


        // The height is set through the layout params after inflation: 90 dp on tablets and 70 dp
        // otherwise, converted to pixels.
        navbar.getLayoutParams().height = Utils.dp2px(Utils.isTablet() ? 90 : 70);
    	navbar.setScrollEnabled(false);
        navbar.setController(controller);
    	
        html.setHasIndicator(true);
    	html.setController(controller);

    	html.setLayerType(View.LAYER_TYPE_NONE);
    }
    
    
    public HtmlView getHtml() {
		return html;
	}

	public HtmlView getNavbar() {
		return navbar;
	}

    
    public void hideNavbar(){
    	navbar.setVisibility(View.GONE);
    }

}
