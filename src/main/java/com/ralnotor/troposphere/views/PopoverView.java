/*
 * Shows HTML content in a box anchored below a source rectangle on screen, with an arrow centered
 * under that rectangle and a clickable background that closes it. onFinishInflate looks up the
 * child views, and setParameters, show and hide depend on them, so inflation must finish first.
 * The animation field works as a guard: while it is set, show and hide do nothing. onAnimationEnd
 * clears it and sets the view to GONE when the finished animation was a hide.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.utils.Utils;

public class PopoverView extends RelativeLayout implements Animation.AnimationListener {
	private HtmlView htmlView;
	private View backgroundView;
	private View popowerArrow;
	private LinearLayout htmlBackground;
	private LinearLayout verticalParent;
	private Animation animation;
	private int arrowWidth;
	private boolean hideOnAnimationEnd;

	public PopoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public PopoverView(Context context) {
		super(context);
		this.init();
	}

	public PopoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.htmlView = this.findViewById(R.id.popover_html);
		this.htmlBackground = this.findViewById(R.id.popower_html_parent);
		this.popowerArrow = this.findViewById(R.id.popower_arrow);
		// The arrow's width comes from its layout params, so it must be a fixed pixel width for
		// the centering in setParameters to work.
		this.arrowWidth = this.popowerArrow.getLayoutParams().width;
		this.backgroundView = this.findViewById(R.id.background);
		this.verticalParent = this.findViewById(R.id.vertical_parent);
	}
	
	private void init() {
		OnClickListener close = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close popup on background click
				hide();
			}
		};
		// Clicks on this view's own area outside the content close the popover.
		this.setOnClickListener(close);
	}
	public HtmlView getHtmlView() {
		return htmlView;
	}
	public void setParameters(int width, int height, Rect sourceRect) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.htmlBackground.getLayoutParams();
		int contentWidth = Utils.dp2px(width);
		params.width = contentWidth; 
		params.height = Utils.dp2px(height);
		// layout the popover view properly
		this.htmlBackground.setLayoutParams(params);
		// align the popover view
		int gravity = (this.arrowWidth + contentWidth) > sourceRect.right ? Gravity.START : Gravity.END; 
		// If arrow plus content would extend past the source's right edge, the content aligns to
		// start, otherwise to end. For example, arrow 20 plus content 300 against right 250 gives
		// 320 > 250, so START. The top padding below puts the content at the source's bottom edge.
		this.verticalParent.setGravity(gravity);
		// update popover position
		this.setPadding(
				this.getPaddingLeft(), 
				sourceRect.bottom, 
				this.getPaddingRight(), 
				this.getPaddingBottom());
		LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) this.popowerArrow.getLayoutParams();
		
		// Centers the arrow under the source by halving the spare width: left 100, width 60, arrow
		// 20 gives 100 + 20 = 120.
		arrowParams.leftMargin = sourceRect.left + ((sourceRect.width() - this.arrowWidth)>>1);
		this.popowerArrow.setLayoutParams(arrowParams);
	}
	public synchronized void hide() {
		// A hide requested during a running animation is dropped, not queued.
		if (this.animation == null && this.getVisibility() == VISIBLE){
			this.hideOnAnimationEnd = true;
			if (Utils.isTablet()) {
				this.animation = LayoutAnimator.getFadeAnimation(1, 0);
				
				this.animation.setAnimationListener(this);
				this.startAnimation(animation);
				
			} else {
				this.animation = LayoutAnimator.getFadeAnimation(1, 0);
				// Only the fade has the listener, so its end decides when the view becomes GONE.
				Animation translate = LayoutAnimator.getTranslateAnimation(0, 0, 0, -1);
				this.verticalParent.startAnimation(translate);
				this.animation.setAnimationListener(this);
				this.backgroundView.startAnimation(animation);
			}
		}
	}
	public synchronized void show() {
		if (this.animation == null){
			// Made visible before animating so the fade-in can be seen.
			this.setVisibility(VISIBLE);
			this.hideOnAnimationEnd = false;
			if (Utils.isTablet()) {
				this.animation = LayoutAnimator.getFadeAnimation(0, 1);
				
				this.animation.setAnimationListener(this);
				this.startAnimation(animation);
				
			} else {
				this.animation = LayoutAnimator.getFadeAnimation(0, 1);
				this.animation.setAnimationListener(this);
				this.backgroundView.startAnimation(animation);
				Animation translate = LayoutAnimator.getTranslateAnimation(0, 0, -1, 0);
				this.verticalParent.startAnimation(translate);
			}
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public synchronized void onAnimationEnd(Animation animation) { 
		this.animation = null;
		if (this.hideOnAnimationEnd) {
			this.setVisibility(GONE);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	/**
	 * Still returns true during a hide animation, until onAnimationEnd sets GONE.
	 */
	public boolean isShowing() {
		return this.getVisibility() == VISIBLE;
	}
}
