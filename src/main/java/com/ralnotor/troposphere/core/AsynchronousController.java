/*
 * Collects sub-resource downloads for a view controller and reports when all of them have arrived.
 * Callers register URLs under friendly names with addAsynchronousRequest, then
 * downloadAdditionalResources sends one WebCache request per distinct URL, with this object as
 * listener. Each finished request fills the AsyncState of every name sharing its URL and is stored
 * by URL. When the finished count reaches the number of URLs, resourcesDownloaded runs, and
 * subclasses override it to use the results. A failed request cancels the whole batch and sends
 * the error, relabelled with the page URL, to the error handler.
 */
package com.ralnotor.troposphere.core;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.telvono.JSONObject;

abstract public class AsynchronousController<T extends View> extends Controller<T> implements WebCache.AsyncRequestListener{

	/**
	 * Holds the result for one name: params go out with the request, and value and response are
	 * filled in when the download for its URL finishes.
	 */
	public static final class AsyncState {
		public Object value;
		public HashMap<String, Object> params;
		public CacheResponse response;
		
		public String toString(){
            return "{ \n" +
                    "   value:"+ (value==null ? "null" : value.getClass().getSimpleName())+"\n" +
                    "   params:"+params+"\n" +
                    "   contentType:"+ (response==null ? "null" : response.getContentType())+"}\n";
        }
	}

    protected HashMap<String, CacheResponse> responseMap;
    /**
     * Keyed by URL in insertion order; each URL lists every friendly name registered for it, so
     * one download serves several names.
     */
    protected HashMap<String, ArrayList<String>> urlToFriendlyNames;
    protected HashMap<String, AsyncState> asyncStates;


	public AsynchronousController(NavigationManager navigationManager) { super(navigationManager);
    }

    public AsynchronousController(NavigationManager navigationManager, String contentType) {super(navigationManager, contentType);}

	/**
	 * Needs at least one addAsynchronousRequest since the last cancel, because the maps are
	 * created there and nulled by cancelDownloadingResources. Counters and responseMap are reset
	 * here, so each call starts a new batch.
	 */
	protected synchronized void downloadAdditionalResources(){

		finishedTasksCount = 0;
        this.responseMap = new HashMap<String, CacheResponse>();
        // There is one task per distinct URL, not per name, and requestFinished compares its count
        // against this total.
        this.totalTasksCount = this.urlToFriendlyNames.size();
        this.resourcesQueue = new ArrayList<CacheRequest>(this.totalTasksCount);
        CacheRequest resourceRequest;

        WebCache cache = WebCache.getInstance();

		for (String url : this.urlToFriendlyNames.keySet()) {

            // A shared URL is sent with the params of the first name registered for it; params
            // given with later names for that URL never reach the request.
            AsyncState state = this.getAsyncState(this.urlToFriendlyNames.get(url).get(0));
            resourceRequest = new CacheRequest(url, this, state.params);
            resourceRequest.setTag(TAG);
            resourceRequest = cache.get(resourceRequest);
            this.resourcesQueue.add(resourceRequest);
		}
	}

    public void addAsynchronousRequest(String url, String friendlyName) throws IllegalArgumentException{
        this.addAsynchronousRequest(url, friendlyName, null);
    }

	public void addRelativeAsynchronousRequest(String url, String friendlyName) throws IllegalArgumentException{

        this.addAsynchronousRequest(Utils.realUrl(url, baseUrl), friendlyName, null);
    }

    /**
     * The maps are created on first use. A repeated friendlyName replaces its earlier state and is
     * appended to the URL's list again.
     */
    public void addAsynchronousRequest(String url, String friendlyName, HashMap<String, Object> params) throws IllegalArgumentException{

        if (url == null || friendlyName == null) {

            throw new IllegalArgumentException("Url and friendlyName cannot be null");
        } else if (this.urlToFriendlyNames == null || this.asyncStates == null) {

            this.urlToFriendlyNames = new LinkedHashMap<String, ArrayList<String>>();
            this.asyncStates = new HashMap<String, AsyncState>();
        }

        AsyncState responseDetails = new AsyncState();
        responseDetails.params = params;
        this.asyncStates.put(friendlyName, responseDetails);

        ArrayList<String> friendlyNames = this.urlToFriendlyNames.get(url);
        if (friendlyNames == null) {

            friendlyNames = new ArrayList<String>();
            this.urlToFriendlyNames.put(url, friendlyNames);
        }

        friendlyNames.add(friendlyName);
    }

	@Override
	public void processResponse(CacheResponse response) {
		
		// Do nothing. Inheriting class should override and provide its own implementation
	}

    @Override
    public synchronized void requestFinished(CacheResponse response) {
        this.finishedTasksCount++;

		if (Utils.isLoggingEnabled() && this.urlToFriendlyNames == null) {
			Logger.logf(TAG, "app crash when received response from %s", response.getURL());
		}

		ArrayList<String> friendlyNames = this.urlToFriendlyNames.get(response.getURL());
		if (friendlyNames != null) {
			for (String friendlyName : friendlyNames) {
	            try {
	                AsyncState state = this.getAsyncState(friendlyName);
	                state.response = response;
	                // Every name on the URL receives the same value; a name with no state throws
	                // inside the try and is skipped.
	                state.value = response.value;
	            } catch (Exception e) {}
	        }
		}

        this.resourceDownloaded(response);
		
		// Uses equality, so resourcesDownloaded fires once, when the last URL reports. Example:
		// three names on two URLs give a total of 2, so the second response triggers it.
		if (this.finishedTasksCount == this.totalTasksCount) {
			resourcesDownloaded();
		}
    }

	protected synchronized void resourceDownloaded(CacheResponse response){
        this.responseMap.put(response.getURL(), response);
    }

	protected void resourcesDownloaded(){
        this.resourcesQueue = null;
    }

	@Override
	public void requestFailed(CacheResponse response) {
        // Taken first: a controller's cancel may clear baseUrl.
        String pageUrl = baseUrl;
        cancelDownloadingResources();
        if (Utils.isLoggingEnabled()) {
			String url = response.getURL();
            int code = response.getStatusCode();
            String friendlyName = String.format("%s", this.urlToFriendlyNames == null ? null : this.urlToFriendlyNames.get(url));

            Logger.logf(TAG, "Subrequest Failed [statusCode: %d, friendlyName(s): %s, url: %s]", code, friendlyName, url);
        }
        // The error handler receives the page address instead of the failed sub-resource URL.
        response.setUrl(pageUrl);
        showInErrorHandler(response);
    }

	@Override
	public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Registrations do not survive a cancel; the next batch must add its requests again.
        this.responseMap = null;
        this.urlToFriendlyNames = null;
        this.asyncStates = null;
    }

	@Override
	public void onCancel(){
	}

    public AsyncState getAsyncState(String friendlyName) {
        return this.asyncStates.get(friendlyName);
    }
	
	public boolean isFriendlyNameOfUrl(String friendlyName, String url){
		
		ArrayList<String> names = this.urlToFriendlyNames.get(url);
		return names != null && names.contains(friendlyName);
	}

    public void setAsyncState(String friendlyName, AsyncState state){
        if (asyncStates!=null)
            asyncStates.put(friendlyName, state);
    }

    public HashMap<String, AsyncState> getAsyncStates() {
        return this.asyncStates;
    }

    /**
     * Reads a JSON block from Config at this controller's address for imageOpt, resolves
     * block[key] to a URL and registers it under friendlyName, with the block itself as the
     * request params. Returns false, and registers nothing, when either the block or the URL is
     * missing.
     */
    protected boolean createDrawableRequest(String imageOpt, String friendlyName, String key) {

        boolean success = false;
        JSONObject block = (JSONObject) Config.opt(this.getAddress(imageOpt));

        if (block != null) {
            String imageUrl = Utils.getAlternativeResourceUrl(block.opt(key), null);
            if (imageUrl != null) {
                this.addAsynchronousRequest(imageUrl, friendlyName, block);
                success = true;
            }
        }

        return success;
    }

    protected boolean createDrawableRequest(String imageOpt, String friendlyName) {

        return createDrawableRequest(imageOpt, friendlyName, "image");
    }

    /**
     * Returns null until the download has finished, and also when it produced something other than
     * a Drawable.
     */
    public Drawable getDrawable(String friendlyName) {

        AsyncState state = this.getAsyncState(friendlyName);

        if (state == null) {

            return null;
        } else if (state.value instanceof Drawable) {

            return (Drawable) state.value;
        } else {
            if (state.response != null) {
                // A result that is not a Drawable has its cache entry for that URL deleted.
                WebCache.getInstance().delete(state.response.getURL());
            }

            return null;
        }
    }
}
