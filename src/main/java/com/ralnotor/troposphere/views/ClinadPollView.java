/*
 * Shows a controller-driven BasicHtmlLayout inside a modal layout and passes its HTML view and
 * navbar view back to callers, so the controller can fill them and show the loading indicator
 * through this view.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;

import com.ralnotor.troposphere.core.controllers.ClinadPollController;
import com.ralnotor.troposphere.utils.Utils;

public class ClinadPollView extends ModalLayout {
	
	private BasicHtmlLayout basicHtmlLayout;
		
	public ClinadPollView(Context context, ClinadPollController controller) {
		super(context);
		
		basicHtmlLayout = new BasicHtmlLayout(context, controller);
		addView(basicHtmlLayout);
		
		boolean isTablet = Utils.isTablet();
		// Tablets get 70 percent of both dimensions and other devices 90 percent.
		setPercentageHeight(isTablet? 70 : 90);
		setPercentageWidth(isTablet? 70 : 90);
	}

	public HtmlView getHtmlView(){
		return basicHtmlLayout.getHtmlView();
	}
	
	public HtmlView getNavbar(){
		return basicHtmlLayout.getNavbarView();
	}
	
	public void showIndicator(){
		basicHtmlLayout.getHtmlView().showIndicator();
	}
}
