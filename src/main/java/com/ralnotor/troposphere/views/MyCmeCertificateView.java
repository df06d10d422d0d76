/*
 * Shows a certificate as HTML in an HtmlView with a loading indicator or, once bitmaps are
 * supplied, as a vertical stack of images that takes the HTML view's place.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.controllers.MyCmeCertificateController;

import java.util.ArrayList;

public class MyCmeCertificateView extends LinearLayout {

	private IndicatorContainer indicatorContainer;
	private HtmlView html;
	private LinearLayout certificate;
	
	public MyCmeCertificateView(Context context, MyCmeCertificateController controller) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.certificate, this, true);
		indicatorContainer = findViewById(R.id.indicator);
		html = findViewById(R.id.html);
		html.setHasIndicator(true);
		html.setController(controller);
		html.showIndicator();
		// The image container is looked up only on Lollipop (API 21) and later; renderCertificate
		// needs it, while showHtmlView copes with its absence.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			certificate = findViewById(R.id.certificate);
	}

	public HtmlView getHtml() {
		return html;
	}
	
	/**
	 * Appends each bitmap as a full-width image whose height follows its aspect ratio, then swaps
	 * the html view for the images; repeated calls add to the images already there.
	 */
	public void renderCertificate(ArrayList<Bitmap> result) {
		Context context = getContext();

		for(Bitmap img : result) {
			ImageView view = new ImageView(context);
			view.setImageBitmap(img);
			view.setAdjustViewBounds(true);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			certificate.addView(view, params);
		}
		html.setVisibility(View.GONE);
		certificate.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Switches back to the html view; the null check covers devices where no image container was
	 * found.
	 */
	public void showHtmlView() {
		html.setVisibility(View.VISIBLE);
		if(certificate != null)
			certificate.setVisibility(View.GONE);
	}

	public void showIndicator() {
		indicatorContainer.showIndicator();
	}

	public void hideIndicator() {
		indicatorContainer.hideIndicator();
	}

	
}
