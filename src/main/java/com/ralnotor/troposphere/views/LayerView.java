/*
 * Displays a horizontally swipeable chain of HTML pages and an HTML navbar that mirrors the page
 * in view. Each page's resource JSON names its template, its data and its prev/next urls.
 * LayerPage objects form a doubly linked list that grows as resources arrive. mHead and mTail mark
 * the slice handed to the pager, and refreshAdapter rebuilds mPages from that slice, widening it
 * one page at a time and splicing in an ad page every adInterval pages. Each page fetches its
 * resources through ResourceDownloader, then its template and data through DataDownloader, and
 * renders them into its HtmlView. QueueViewPagerHandler reacts to swipes by switching the selected
 * page, calling the pages' javascript, moving the navbar and extending the slice when scrolling is
 * at rest. loadFirst sets the controller, ad settings and first page that the rest of the code
 * relies on.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.telvono.JSONObject;

public class LayerView extends FrameLayout implements HtmlView.RenderListener {
    private LayerPager mViewPager;
    private LayerAdapter mAdapter;
    private QueueViewPagerHandler mQueueHandler;
    /**
     * Url to page lookup, filled by every LayerPage constructor, so a later page created with the
     * same url replaces the earlier entry; setResources uses it to reuse an existing neighbour
     * instead of creating a second node.
     */
    private HashMap<String, LayerPage> mPageMap;
    /**
     * Pages handed to the pager, in order from mHead to mTail; rebuilt by refreshAdapter.
     */
    private ArrayList<LayerPage> mPages;
    private LayerPage mSelectedPage;
    /**
     * mHead and mTail bound the slice of the linked list exposed to the pager; mNavbarPage is the
     * page whose data the navbar shows, which during a drag can be a neighbour of the selected
     * page.
     */
    private LayerPage mHead, mTail, mNavbarPage;
    /**
     * Pager index from the last onPageSelected, compared in onPageScrolled to tell which way a
     * drag is going.
     */
    private int mSelectedPosition;
    private String mAdUrl;
    /**
     * Ad spacing: page positions run 1..adInterval, and an ad page goes after position adInterval
     * and before position 1.
     */
    private int adInterval;
    private boolean mNavbarRendered;
    /**
     * Last javascript url sent to the navbar, used to skip reloading identical navbar data.
     */
    private String mLastNavbarUrl;
    private Controller controller;
    private HtmlView navbar;
    
    public LayerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layer_view, this);

        mViewPager = findViewById(R.id.pager);
        mPageMap = new HashMap<String, LayerPage>();
        mPages = new ArrayList<LayerPage>();
        mAdapter = new LayerAdapter();
        mQueueHandler = new QueueViewPagerHandler();

        mViewPager.addOnPageChangeListener(mQueueHandler);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(2);
        navbar = findViewById(R.id.navbar);
        // The navbar reports its own render completion here, which then pushes the selected page's
        // data into it.
        navbar.setRenderListener(this);
        navbar.setScrollEnabled(false);
    }

    /**
     * Removes and destroys the navbar for good; with navbar null, loadFirst skips sizing it and
     * LayerPage.updateNavbar posts a title notification instead of calling navbar javascript.
     */
    public void hideNavbar() {
        LayoutManager.clearParentView(navbar);
        navbar.destroy();
        navbar = null;
    }
    
    
    public void loadFirst(String url, JSONObject resources, Controller controller) {
        this.controller = controller;
        if(navbar != null) {
            navbar.setController(this.controller);
	        // Height comes from the resource key navbar.height, 44 when absent.
	        int height = resources.searchDpx("navbar.height", 44);
	        ViewGroup.LayoutParams params = navbar.getLayoutParams();
	        params.height = height;
	        navbar.setLayoutParams(params);
        }
        mAdUrl = Utils.realUrl(resources.searchString("ad.url"), url);
        adInterval = resources.searchInt("ad.interval", 3);
        // The first page starts as head, tail, selected page and navbar page at once.
        mSelectedPage = mNavbarPage = mTail = mHead = new LayerPage(url);
        // Starting mid-cycle leaves room before the first ad on both sides: with the default
        // interval 3, ceil(1.5) = 2, so setResources gives the previous page position 1 and the
        // next page position 3.
        mSelectedPage.position = (int)Math.ceil(adInterval / 2.0);
        mPages.add(mSelectedPage);
        // Position must be set before this call, because setResources derives the neighbours'
        // positions from it; the first page gets its resources directly instead of downloading
        // them.
        mSelectedPage.setResources(url, resources);
        // Builds the first page's view before the adapter exists; instantiateItem later reuses
        // this container.
        mSelectedPage.prepareView(null);
        refreshAdapter(mSelectedPage);
    }
    
    /**
     * Makes page the selected page and widens the slice by at most one page on each side, then
     * rebuilds the page list and a fresh adapter positioned on that page.
     */
    private void refreshAdapter(LayerPage page) {
        // The listener is detached during the adapter swap so that page changes caused by the swap
        // do not reach QueueViewPagerHandler.
        mViewPager.removeOnPageChangeListener(mQueueHandler);

        mSelectedPage = page;
        mPages.clear();

        // Only a selected page sitting at the head with a known predecessor widens the slice
        // backwards.
        if(mSelectedPage.prevPage != null && mSelectedPage == mHead) {
            // Position 1 starts an ad cycle, so an ad page is spliced in between this page and its
            // predecessor (which holds position adInterval).
            if(mSelectedPage.position == 1) {
                LayerPage adPage = new LayerPage(mAdUrl);
                adPage.nextPage = mSelectedPage;
                adPage.prevPage = mSelectedPage.prevPage;
                mSelectedPage.prevPage.nextPage = adPage;
                mSelectedPage.prevPage = adPage;
                adPage.isAd = true;
            }
            // The head moves one step back, onto the new ad or the real previous page.
            mHead = mSelectedPage.prevPage;
        }
        if(mSelectedPage.nextPage != null && mSelectedPage == mTail) {
            // Mirror of the head case: after the page at position adInterval comes an ad, so with
            // interval 3 the order runs 2, 3, ad, 1.
            if(mSelectedPage.position == adInterval) {
                LayerPage adPage = new LayerPage(mAdUrl);
                adPage.prevPage = mSelectedPage;
                adPage.nextPage = mSelectedPage.nextPage;
                mSelectedPage.nextPage.prevPage = adPage;
                mSelectedPage.nextPage = adPage;
                adPage.isAd = true;
            }
            mTail = mSelectedPage.nextPage;
        }

        // Walks head to tail collecting pages; position counts the pages before the selected one
        // and becomes its adapter index, e.g. head, selected, tail gives index 1.
        LayerPage it = mHead;
        int position = 0;
        boolean increaseCounter = true;
        while(it != null) {
            mPages.add(it);

            if(increaseCounter) {
                if(it == mSelectedPage){
                    increaseCounter = false;
                } else {
                    position++;
                }
            }

            if (it == mTail)
                break;
            it = it.nextPage;
        }
        // A new adapter instance is created each time instead of notifying the old one.
        mAdapter = new LayerAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(position, false);
        mViewPager.addOnPageChangeListener(mQueueHandler);

        // The navbar follows the selected page again after any preview made during a drag.
        mNavbarPage = mSelectedPage;
        mNavbarPage.updateNavbar();
    }

    /**
     * Called when the navbar HtmlView has rendered; until then LayerPage.updateNavbar withholds
     * page data from it.
     */
    @Override
    public void renderCompleted() {
        mNavbarRendered = true;
        if(mSelectedPage != null)
            mSelectedPage.updateNavbar();
    }

    public void updateNavbar() {
        // Posted to the view's message queue, so the update runs later on the UI thread, after the
        // caller returns.
        post(new Runnable(){
            @Override
            public void run() {
                if(mNavbarPage != null)
                    mNavbarPage.updateNavbar();
            }
        });
    }

	/**
	 * Exposes mPages to LayerPager; the adapter items are page objects, matched to views through
	 * their container.
	 */
	private class LayerAdapter extends LayerPager.LayerAdapter {
		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
            LayerPage page = (LayerPage) object;
			return view == page.container;
		}

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            final LayerPage page = mPages.get(position);
            // prepareView returns the existing container if the page has one, so a page brought
            // back by a rebuilt adapter keeps its rendered content.
            final View view = page.prepareView(container);

            // Assure this view has not been added to any parent
            if(view.getParent() == null)
                container.addView(view);
            return page;
        }

        /**
         * This adapter leaves views in place; LayerPage.destroyView is what detaches them.
         */
        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
	    }

        /**
         * Lets the pager tell whether a child view belongs to any currently listed page.
         */
        @Override
        public boolean isViewFromAdapter(View view) {
            for(LayerPage page : mPages)
                if(page.container == view)
                    return true;
            return false;
        }

    }

    /**
     * Tracks window attachment; LayerPage.updateNavbar does nothing while detached.
     */
    boolean attached;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
        clearInvisibleViews();
    }

    /**
     * Destroys the views of all pages except the selected one and drops non-neighbours from mPages
     * and mPageMap; iterating backwards keeps the indices of unvisited entries valid while
     * removing.
     */
    public void clearInvisibleViews() {
        int size = mPages.size();
        for(int i = size - 1; i >= 0; i--) {
            LayerPage page = mPages.get(i);
            //if page is not the selected one
            if(page != mSelectedPage) {
            	// Neighbours lose their views too, but stay listed so prepareView can rebuild them
            	// when the adapter asks.
            	page.destroyView();
                //if page is not a neighbor of the selected page
                if (page != mSelectedPage.nextPage && page != mSelectedPage.prevPage) {
                	mPages.remove(page);
                    mPageMap.remove(page.url);
                }
            }
        }
        // The list is rebuilt from mHead to mTail, so pages still linked in that range are listed
        // again and rebuild their views when instantiated.
        refreshAdapter(mSelectedPage);
    }    

    
    /**
     * One node in the page chain, holding its view, its pending requests, its resource JSON, its
     * links and its ad-cycle position.
     */
    public class LayerPage
    {
        public HtmlView htmlView;
        public IndicatorContainer container;
        public LayerPage nextPage, prevPage;
        public boolean isAd;
        public boolean rendered;
        /**
         * Place in the ad cycle, 1..adInterval; ad pages keep the default 0.
         */
        public int position;
        public String url;
        public String name;
        public String dataUrl;
        public String templateUrl;
        public CacheRequest dataRequest, templateRequest;
        private JSONObject resources;
        private JSONObject metadata;
        private JSONObject data;

        public LayerPage(String url) {
            this.url = url;
            mPageMap.put(url, this);
        }

        /**
         * Tells the page's javascript it is active, passing whether it is an ad. It runs only once
         * the page is both selected and rendered, which is why both the render callback and
         * onPageSelected call it.
         */
        public void setActive() {
            if (mSelectedPage == this && rendered) {
                htmlView.loadUrl(Utils.format("javascript:setLayerPageActivated(%b)", isAd));
            }
        }

        public View prepareView(final ViewGroup container) {
            // Repeat calls return the same container; destroyView clears it, so the next call
            // rebuilds and reloads.
            if (this.container != null)
                return this.container;

            // The parent is used only for layout params and the view is not attached here;
            // instantiateItem adds it.
            this.container = (IndicatorContainer)LayoutInflater.from(getContext()).inflate(R.layout.layer_item, container, false);
            this.container.showIndicator();
            htmlView = this.container.findViewById(R.id.html);
            htmlView.setHasIndicator(true);
            htmlView.setLayerType(View.LAYER_TYPE_NONE);
            htmlView.setController(controller);

            htmlView.setRenderListener(new HtmlView.RenderListener() {
            	@Override
            	public void renderCompleted() {
            		rendered = true;
            		setActive();
            	}
            });
            
            // Pages with a template plus inline data or a data url render directly; otherwise the
            // page url is fetched as resource JSON, and ResourceDownloader then calls setResources
            // and requestData.
            if ((data != null || dataUrl != null) && templateUrl != null)
            	requestData();
            else {
                CacheRequest cr = new CacheRequest(url, new ResourceDownloader(this));
    		    cr.setTag(controller.getTag());
                WebCache.getInstance().get(cr);
            }
            return this.container;
        }

        /**
         * Stores the page's resource JSON and, for non-ad pages, links the pages named by prev_url
         * and next_url, resolved against baseUrl.
         */
        public void setResources(String baseUrl, JSONObject resources) {
            this.resources = resources;

            metadata = resources.searchJSONObject("meta", new JSONObject());
            // Only handle metadata change actions if this is the visible layer
            if (mSelectedPage == this) {
            	controller.manager.handleMetadata(metadata, url);
            }
            name = resources.optString("layer_name");
            dataUrl = Utils.realUrl(resources.optString("data_url", null), baseUrl);
            data = resources.optJSONObject("data");
            templateUrl = Utils.realUrl(resources.getString("template_url"), baseUrl);
            // Ad pages are linked by refreshAdapter, so their resources never add neighbours.
            if(!isAd) {
            	boolean qAdapterRefresh = false;
                // An existing link is kept; only a missing one is looked up.
                if(prevPage == null) {
                    String url = Utils.realUrl(resources.optString("prev_url", null), baseUrl);
                    if (url != null) {
                        prevPage = mPageMap.get(url);
                        if (prevPage == null) {
                            prevPage = new LayerPage(url);
                            qAdapterRefresh = true;
                        }
                        prevPage.nextPage = this;
                        // Positions wrap backwards: with interval 3, a page at position 1 gives
                        // its predecessor position 3.
                        int position = this.position - 1;
                        if (position == 0)
                            position = adInterval;
                        prevPage.position = position;
                    }
                }
                if(nextPage == null) {
                    String url = Utils.realUrl(resources.optString("next_url", null), baseUrl);
                    if (url != null) {
                        nextPage = mPageMap.get(url);
                        if (nextPage == null) {
                            nextPage = new LayerPage(url);
                            qAdapterRefresh = true;
                        }
                        nextPage.prevPage = this;
                        // Positions wrap forwards: with interval 3, a page at position 3 gives its
                        // successor position 1, and refreshAdapter puts an ad between them.
                        int position = this.position + 1;
                        if (position > adInterval)
                            position = 1;
                        nextPage.position = position;
                    }
                }
                // Only newly created neighbours ask the handler to extend the adapter, and it does
                // so only when scrolling allows.
                if(qAdapterRefresh) {
                    mQueueHandler.addNewItems();
                }
            }
        }

        /**
         * Pushes this page's data to the navbar, but only while attached and only if this is the
         * page the navbar should show.
         */
        public void updateNavbar() {
            if(!attached || mNavbarPage != this)
                return;

            // With the navbar hidden, the title goes out as a notification: action_bar.title from
            // the metadata, else title, else empty.
            if(navbar == null) {
                    if(metadata == null)
                        return;
            		
            		String title = metadata.searchString("action_bar.title");
            		if(title == null)
            			title = metadata.optString("title", "");
                    NotificationCenter.postNotification("nav_bar.set_title", "title", title);
            } else {
                // Before resources arrive the navbar is cleared; mLastNavbarUrl keeps repeat calls
                // from sending the same clear again.
                if (resources == null) {
                    String url = "javascript:setNavbarData(null)";
                    if (url.equals(mLastNavbarUrl))
                        return;
                    else {
                        navbar.loadUrl(url);
                        mLastNavbarUrl = url;
                    }
                }
                // The resource JSON goes into the javascript call only after the navbar has
                // rendered, and renderCompleted re-runs this; the string comparison avoids
                // reloading the same data on the many calls made while scrolling.
                if (mNavbarRendered) {
                    String url = String.format("javascript:setNavbarData(%s)", resources);
                    if (!url.equals(mLastNavbarUrl)) {
                        mLastNavbarUrl = url;
                        navbar.loadUrl(url);
                    }
                }
            }
        }

        /**
         * Inline data from the resources is passed as extra, which makes DataDownloader skip the
         * data url.
         */
        public void requestData() {
            DataDownloader downloader = new DataDownloader(this, data);
            downloader.startDownload();
        }

        /**
         * Detaches and drops the view and cancels pending data and template requests; the page
         * stays in the chain, and prepareView can rebuild it.
         */
        public void destroyView() {
            LayoutManager.clearParentView(container);
            container = null;
            htmlView = null;
            if( dataRequest != null) {
                dataRequest.cancel();
            	dataRequest = null;
            }
            if( templateRequest != null) {
                templateRequest.cancel();
            	templateRequest = null;
            }
        }

        @Override
        public String toString() {
            return Utils.format("\n[%d] isAd: %b, url: %s", position, isAd, url);
        }
    }
    
    
    
    /**
     * Fetches a page's template and, unless inline data exists, its data JSON; both requests share
     * this listener, which renders once both parts are present and loads the html into the page.
     */
    private class DataDownloader  extends WebCache.AsyncRequestAdapter {
        private LayerPage page;
        private String html;
        public JSONObject data, extra;
        public String template;

        public DataDownloader(LayerPage page, JSONObject extra) {
            this.page = page;
            this.extra = extra;
        }

        public void startDownload() {
        	// Data is fetched only when there is no inline data; the template is always fetched.
        	if (extra == null && page.dataUrl != null) {
                CacheRequest cr = new CacheRequest(page.dataUrl, this);
		        cr.setTag(controller.getTag());
                page.dataRequest =  WebCache.getInstance().get(cr);
        	}
            CacheRequest cr = new CacheRequest(page.templateUrl, this);
	        cr.setTag(controller.getTag());
            page.templateRequest = WebCache.getInstance().get(cr);
        }

        /**
         * Shows the controller's error text in the page if its view still exists.
         */
        public void requestFailed(CacheResponse cacheResponse) {
            if (page != null && page.htmlView != null)
                page.htmlView.loadDataWithBaseUrl(page.url, controller.getErrorString(cacheResponse, false));
        }

        public void processResponse(CacheResponse cacheResponse) {
            // Responses are told apart by url: the data url's response is read as JSON, anything
            // else as the template.
            if(cacheResponse.getURL().equals(page.dataUrl))
                data = cacheResponse.getResources();
            else
                template = cacheResponse.getStringValue();

            // Renders once the template has arrived and there is inline data, no data url, or
            // its data has arrived. extra is merged after data.
            if(template != null && (extra != null || page.dataUrl == null || data != null)){
                JSONObject params = new JSONObject();
                if(data != null)
                    params.putAll(data);
                if(extra != null)
                    params.putAll(extra);
                html = controller.renderTemplate(template, params);
                // Cleared so that later responses do not render again.
                template = null;
                extra = data = null;
            }
        }

        /**
         * Loads the rendered html once; clearing page afterwards makes later callbacks skip
         * loading and error display.
         */
        public void requestFinished(CacheResponse cacheResponse) {
            if(html != null && page != null && page.htmlView != null) {
                page.htmlView.loadDataWithBaseUrl(page.url, html);
                page = null;
                html = null;
            }
        }
    }
    
    private class ResourceDownloader extends WebCache.AsyncRequestAdapter {
        private LayerPage page;

        public ResourceDownloader(LayerPage page) {
            this.page = page;
        }

        public void requestFailed(CacheResponse cacheResponse) {
        	if(page.htmlView != null){
        		page.htmlView.loadDataWithBaseUrl(page.url, controller.getErrorString(cacheResponse, false));
        	}
        }

        /**
         * Applies the resources with the response url as the base for relative urls, then updates
         * the navbar and starts the template and data download.
         */
        public void requestFinished(CacheResponse cacheResponse) {
            final JSONObject resources = cacheResponse.getResources();
            page.setResources(cacheResponse.getURL(), resources);
            JSONObject metadata = resources.searchJSONObject("meta", new JSONObject());
            if (mSelectedPage == page) {
                controller.manager.handleMetadata(metadata, cacheResponse.getURL());
            }
            page.updateNavbar();
            page.requestData();
        }
    }
    
    /**
     * Reacts to pager events by tracking the selected page, moving the navbar between pages during
     * drags and extending the page list when scrolling allows.
     */
    public class QueueViewPagerHandler implements LayerPager.OnPageChangeListener{
        /**
         * Offset and position from the previous onPageScrolled, used to detect the drag crossing
         * the midpoint.
         */
        float lastOffset;
        int lastPos;
        private int mScrollState;
        /**
         * True while the pager offset is within a tenth of a page boundary.
         */
        private boolean canSwitchAdapter;

        @Override
        public void onPageSelected(int position) {
            mSelectedPosition = position;

            // Reports the swipe for the page being left, since mSelectedPage is not updated yet;
            // index 0 is reported as Right, any other index as Left.
            if(mSelectedPage != null && mSelectedPage.name != null) {
                String title = null;
                String direction = position == 0 ? "Right" : "Left";
                if (mSelectedPage.metadata != null)
                    title = mSelectedPage.metadata.optString("title", null);

                NotificationCenter.postNotification("layer.swipe",
                        "swipe_direction", direction, "layer_name", mSelectedPage.name,
                        "title", title);
            }

            LayerPage oldSelectedPage = mSelectedPage;
            mNavbarPage = mSelectedPage = mPages.get(position);

            if (oldSelectedPage != null 
            	 && oldSelectedPage != mSelectedPage	//if selected page != previous selected page
            	 && oldSelectedPage.htmlView != null)	{	//previous selected page is not empty		 

                // Deactivates the page being left in its javascript.
                oldSelectedPage.htmlView.loadUrl("javascript: setLayerPageDeactivated()");
            }
            
            mSelectedPage.setActive();

            // Extends the page list right away if the pager is already near a page boundary.
            if (canSwitchAdapter)
            	addNewItems();
            
            mNavbarPage.updateNavbar();

            if (mSelectedPage.metadata != null) {
                controller.manager.handleMetadata(mSelectedPage.metadata, mSelectedPage.url);
            }

            //Only the selected page and its neighbors stay visible
            for (LayerPage page = mHead; page != null; page = page.nextPage) {
                if(page.container != null) {
                    if(page == mSelectedPage || page == mSelectedPage.nextPage || page == mSelectedPage.prevPage) {
                        page.container.setVisibility(View.VISIBLE);
                    } else {
                        page.container.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            // Refreshes the page the navbar tracks once the drag is released.
            if(mNavbarPage != null && (state == LayerPager.SCROLL_STATE_SETTLING || state == LayerPager.SCROLL_STATE_IDLE))
                mNavbarPage.updateNavbar();

            // Each state change is a chance to extend the list, since addNewItems refuses while
            // dragging.
            addNewItems();
        }

        public void addNewItems() {
            boolean allowNewViews = false;

            //The page list may only change when idle, or when settling close to a page
            if (mScrollState == LayerPager.SCROLL_STATE_IDLE ||
                    (canSwitchAdapter && mScrollState == LayerPager.SCROLL_STATE_SETTLING))
                allowNewViews = true;

            // Extension is needed only when the selected page is at an end of the slice and the
            // chain continues past it.
            if (allowNewViews &&
                    (mSelectedPage == mHead && mSelectedPage.prevPage != null ||
                            mSelectedPage == mTail && mSelectedPage.nextPage != null))
                refreshAdapter(mSelectedPage);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // For example, offsets 0.95 or 0.05 allow switching and 0.5 does not.
            canSwitchAdapter = positionOffset < .1f || positionOffset > .9f;

            //While dragging, update the navbar whenever the drag crosses the halfway point between pages
            if (mScrollState == LayerPager.SCROLL_STATE_DRAGGING && lastPos == position) {

                // position is the left page of the visible pair; when it differs from the selected
                // index, the drag is revealing the previous page, so going below half shows that
                // page and going back above half returns to the selected one.
                if (position != mSelectedPosition && mSelectedPage.prevPage != null) {
                    if (positionOffset < .5f && lastOffset >= .5f) {
                        mNavbarPage = mSelectedPage.prevPage;
                        mNavbarPage.updateNavbar();
                    } else if (positionOffset > .5f && lastOffset <= .5f) {
                        mNavbarPage = mSelectedPage;
                        mNavbarPage.updateNavbar();
                    }
                } else {
                    // Here the selected page is on the left: with selected index 1, dragging left
                    // raises the offset past 0.5, and the navbar moves to index 2.
                    if (positionOffset < .5f && lastOffset >= .5f) {
                        mNavbarPage = mSelectedPage;
                        mNavbarPage.updateNavbar();
                    } else if (mSelectedPage.nextPage != null && positionOffset > .5f && lastOffset <= .5f) {
                        mNavbarPage = mSelectedPage.nextPage;
                        mNavbarPage.updateNavbar();
                    }
                }
            }

            // Checking lastPos == position on the next call ensures both offsets describe the same
            // pair of pages.
            lastPos = position;
            lastOffset = positionOffset;
        }
    }
	/**
	 * Null once hideNavbar has run.
	 */
	public HtmlView getNavbar() {
		return navbar;
	}
}
