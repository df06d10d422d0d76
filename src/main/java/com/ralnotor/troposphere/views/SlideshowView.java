/*
 * Shows a full-screen image slideshow. A ViewPager pages through a JSON array of items, and each
 * page loads its image asynchronously through WebCache behind a loading indicator. For the
 * selected page the view shows an "n of total" counter at the top and a title and caption bar at
 * the bottom. The expand button, a page or its image toggles an animation that slides both bars
 * out of view or back in. The constructor only inflates the layout and shows the indicator; init
 * must then supply the items, because the adapter and onPageSelected both read mItems.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.controllers.SlideshowController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class SlideshowView extends IndicatorContainer implements ViewPager.OnPageChangeListener, View.OnClickListener {

	public static final int ANIMATION_DURATION = 300;
	
	private String mRequestTag;
	
	private JSONArray mItems;
	
	/**
	 * Defaults to 0, so an init with index 0 does not post the ads notification.
	 */
	private int mSelectedPosition;
	
	private String mLabelOf;
	
	private Drawable mExpandDrawable;
	private Drawable mCollapseDrawable;
	private Drawable mErrorDrawable;
	
	/**
	 * True once the collapse animation has hidden both bars; onClick reads it to choose which
	 * direction to animate.
	 */
	private boolean mExpanded;
	private boolean animating;
	
	private View mBottomContainer;
	private ScrollView mBottomBar;
	private TextView mTopTextView;
	private TextView mCaptionTextView;
	private TextView mTitleTextView;
	private ImageButton mExpandCollapseButton;
	private ViewPager mPager;
	
	/**
	 * Error text per page position, written when that page's image fails and removed when the page
	 * is created again.
	 */
	private SparseArray<String> mErrorMessages;
	
	
	public SlideshowView(Context context) {
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.slideshow, this);
		
		mExpandCollapseButton = findViewById(R.id.tap_notifier);
		mBottomBar = findViewById(R.id.bottom_bar);
		// Returns false, so each event still reaches the view's own touch handling.
		OnTouchListener consumeTouch = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		};
		mBottomBar.setOnTouchListener(consumeTouch);
		mBottomContainer = findViewById(R.id.bottom_container);
		mTopTextView = findViewById(R.id.text);
		mCaptionTextView = findViewById(R.id.caption);
		mCaptionTextView.setOnTouchListener(consumeTouch);
		mTitleTextView = findViewById(R.id.title);
		mTitleTextView.setOnTouchListener(consumeTouch);
		mPager = findViewById(R.id.pager);
		mPager.addOnPageChangeListener(this);
		mErrorMessages = new SparseArray<String>();

		// Stays visible until init has items and hides it.
		showIndicator();
	}

	public void init(int index, JSONArray items, String baseUrl, SlideshowController controller) {
		mItems = items;
		// The label placed between the two numbers of the top counter.
		mLabelOf = Config.getString(controller.getAddress("lang.label.of"));
		TouchImageAdapter adapter = new TouchImageAdapter(baseUrl);
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(index);
		
		mRequestTag = controller.getTag();
		
		mExpandDrawable = controller.getDrawable("icon_expanded");
		mCollapseDrawable = controller.getDrawable("icon_collapsed");
		mErrorDrawable = controller.getDrawable("error_image");

		mExpandCollapseButton.setImageDrawable(mExpandDrawable);
		mExpandCollapseButton.setVisibility(View.VISIBLE);
		mExpandCollapseButton.setOnClickListener(this);
		
		this.findViewById(R.id.slideshow).setVisibility(View.VISIBLE);
		
		hideIndicator();
		
		// Fills the counter and bars for the starting index directly, instead of relying on the
		// pager's callback.
		onPageSelected(index);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageSelected(int position) {
		String title = null;
		String caption = null;
		
		// The ads notification goes out only when the position actually changes.
		if (position != mSelectedPosition) {
			mSelectedPosition = position;
			NotificationCenter.postNotification("google_ads.load");
		}
		
		// a failed image shows its error message in place of the caption
		caption = mErrorMessages.get(position);
		if (caption == null) {
			// Title stays null while an error message exists, so a failed page shows only the
			// error in the caption view.
			JSONObject json = mItems.getJSONObject(position);
			title = json.optString("title", null);
			caption = json.optString("caption", null);
		}
		
		// The bottom container stays GONE unless the title or the caption is non-empty.
		int visibility = View.GONE;
		
		if (TextUtils.isEmpty(title)) {
			mTitleTextView.setVisibility(View.GONE);
		} else {
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setText(title);
			visibility = View.VISIBLE;
		}
		if (TextUtils.isEmpty(caption)) {
			mCaptionTextView.setVisibility(View.GONE);
		} else {
			mCaptionTextView.setVisibility(View.VISIBLE);
			mCaptionTextView.setText(caption);
			visibility = View.VISIBLE;
		}
		
		// Resets the scroll so the new page's text starts at the top.
		mBottomBar.scrollTo(0, 0);
		mBottomContainer.setVisibility(visibility);
		
		// For position 2 of 5 items with label L this shows "3 L 5".
		mTopTextView.setText(Utils.format("%d %s %d", position + 1, mLabelOf, mItems.length()));
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// the bottom bar may take up at most 40% of the height
		int height = (int) (MeasureSpec.getSize(heightMeasureSpec) * 0.4f);
		// Re-measures the bar after the default pass; a 1000 px height gives the bar at most 400
		// px.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		mBottomBar.measure(widthMeasureSpec, heightMeasureSpec);
	}
	

	@Override
	public void onClick(View v) {
		// Clicks are ignored until the running animation's end action clears the flag.
		if (animating) {
			return;
		}
		animating = true;
		
		if (mExpanded) {

			mExpandCollapseButton.setImageDrawable(mExpandDrawable);
			// Made visible before the animation so the bars are seen sliding back in.
			mBottomBar.setVisibility(View.VISIBLE);
			mTopTextView.setVisibility(View.VISIBLE);
			mBottomBar.animate().setDuration(ANIMATION_DURATION).translationY(0);
			// Both animations run for the same duration, so the state flips in this one end
			// action.
			mTopTextView.animate().setDuration(ANIMATION_DURATION).translationY(0)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						animating = false;
						mExpanded = false;
					}
				});
			
		} else {

			mExpandCollapseButton.setImageDrawable(mCollapseDrawable);
			// Moves the bottom bar down by its own height and the top text up by its own, fully
			// out of view, then hides both once they finish.
			mBottomBar.animate().setDuration(ANIMATION_DURATION).translationY(mBottomBar.getHeight());
			mTopTextView.animate().setDuration(ANIMATION_DURATION).translationY(-mTopTextView.getHeight())
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							animating = false;
							mExpanded = true;
							mBottomBar.setVisibility(View.GONE);
							mTopTextView.setVisibility(View.GONE);
						}
					});
		}
	}

	/**
	 * Builds one page per item: an indicator container holding a TouchImageView whose image is
	 * fetched by URL.
	 */
	class TouchImageAdapter extends PagerAdapter {
		
		private String baseUrl;
		
		public TouchImageAdapter(String baseUrl) {
			this.baseUrl = baseUrl;
		}

        @Override
        public int getCount() {
            return mItems.length();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Inflated without attaching and added by hand, so this exact view is returned as the
            // page's key.
            final IndicatorContainer parent = (IndicatorContainer) inflater.inflate(R.layout.slideshow_item, container, false);
            parent.setOnClickListener(SlideshowView.this);
            container.addView(parent);
            parent.showIndicator();
            
            JSONObject json = mItems.getJSONObject(position);
            String url = json.optString("url", null);
            url = Utils.realUrl(url, baseUrl);
            
            final TouchImageView imageView = parent.findViewById(R.id.image);
            imageView.setOnClickListener(SlideshowView.this);
			
			// Clears an earlier failure for this position, so the retry starts without an error
			// caption.
			mErrorMessages.remove(position);
			
			CacheRequest request = new CacheRequest(url, new WebCache.AsyncRequestListener() {
				@Override
				public void requestFinished(CacheResponse response) {
					imageView.setImageDrawable((Drawable) response.value);
					parent.hideIndicator();
				}

				@Override
				public void requestFailed(CacheResponse response) {
					parent.hideIndicator();
					// Clears the tag so destroyItem has no request to cancel for this page.
					parent.setTag(null);
					imageView.setImageDrawable(mErrorDrawable);
					
					// Stored by position so onPageSelected shows it in place of the caption.
					mErrorMessages.put(position, Controller.getErrorTitle(response.getStatusCode()));
					
					// Redraws the bars for the selected page, which may differ from the page that
					// failed.
					onPageSelected(mSelectedPosition);
				}

				@Override
				public void processResponse(CacheResponse response) {
					// The response is processed with its content type before requestFinished casts
					// the value to a Drawable.
					Utils.processResponse(response, null, response.getContentType());
				}

				@Override
				public void onCancel() {
					parent.setTag(null);
				}
			});

			// the page keeps its request so it can be cancelled in destroyItem
			parent.setTag(request);
			// Tags the request with the controller's tag.
			request.setTag(mRequestTag);
			WebCache.getInstance().get(request);
			
            return parent;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // Null after a failure or a cancel, in which case nothing is cancelled.
            CacheRequest request = (CacheRequest) view.getTag();
        	if (request != null) {
        		request.cancel();
        	}
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object, so identity comparison is enough.
            return view == object;
        }
    }
	
}
