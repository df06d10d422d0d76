/*
 * Sends app events to Flurry analytics. init subscribes onMessage to each configured app message
 * whose entry has "track" set to true. Notifications, "track" actions and "flurry" metadata blocks
 * all end in trackEvent, which handles each event description on its own AsyncTrack thread. The
 * thread merges the global environment with message extras, renders "vars" templates, decides per
 * event from its "condition" whether to send, and logs to Flurry. lastTimedEvent is shared by
 * these threads and guarded by the controller's monitor.
 */
package com.ralnotor.troposphere.core.controllers;

import com.flurry.android.FlurryAgent;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@TroposphereController
public class FlurryAnalyticsController extends Controller {
	private String key;
	private String lastTimedEvent;

	public FlurryAnalyticsController(NavigationManager manager) {
		super(manager);
	}
	
	@Override
	protected void init() throws Exception {
		NotificationCenter.bind(this);
		JSONObject messages = Config.getJSONObject(getAddress("app_messages"));
		// A missing app_messages object aborts init with an exception that names the config
		// address.
		if (messages == null){
			throw new IllegalStateException(String.format("config.%s is required", 
					getAddress("app_messages")));
		}
		Method method = FlurryAnalyticsController.class.getMethod("onMessage", 
				NotificationCenter.SUPPORTED_PARAM_TYPES);
		for (String key: messages.keySet()) {
			// Here an entry must set "track" explicitly to subscribe, while AsyncTrack treats a
			// missing "track" as true.
			if (messages.getJSONObject(key).optBoolean("track")) {
				NotificationCenter.addObserver(this, method, key);
			}
		}
		// Used by startFlurry when a session opens.
		this.key = Config.getString("flurry_api_key");
	}
	
	@Override
	public void handleMetadata(JSONObject metadata, String url) {
		JSONObject events = metadata.optJSONObject("flurry");
		if (events != null) {
			// Metadata events carry no extra params, so their templates see only environment
			// values.
			trackEvent(events, null);
		}
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		super.handleJump(response);
		// Only records the jump through super and never claims it as handled.
		return false;
	}
	
	@Override
	public void handleAction(String action, JSONObject params, Object sessionTag,
			NavigationManager.ActionRequestListener listener) {
		if (action.equals("track")) {
			String name = params.optString("event");
			JSONObject extra = params.optJSONObject("params");
			if (name != null){
				// Wrapping the name in an AppMessage sends the action through the same config
				// lookup as notifications; extra values come from "params".
				onMessage(new NotificationCenter.AppMessage(name, extra));
			}
		}
	}

	public void onMessage(NotificationCenter.AppMessage msg){
		// Config is re-read on each message, and a name with no entry under app_messages is
		// dropped silently.
		JSONObject appMessages = Config.getJSONObject(getAddress("app_messages"));
		if (appMessages != null) {
			JSONObject dict = appMessages.optJSONObject(msg.name);
			if (dict != null) {
				trackEvent(dict, msg.extra);
			}
		}
	}
	
	private void trackEvent(JSONObject event_dict, HashMap<String, Object> params) {
		// One new thread per tracked description, with no pooling or ordering between threads.
		new AsyncTrack(event_dict, params).start();
	}
	
	@NotificationMethod(messages={"app.launch_from_background", "app.launch"})
	public void startFlurry(){
		FlurryAgent.onStartSession(TroposphereActivity.getActivity(), key);
	}
	
	@NotificationMethod(messages={"app.exit_to_background", "app.exit"})
	public void endFlurry(){
		FlurryAgent.onEndSession(TroposphereActivity.getActivity());
	}
	
	/**
	 * Thread to asynchronously send Flurry events.
	 */
	private class AsyncTrack extends Thread {
		private final HashMap<String, Object> params;
		private final JSONObject event_dict;
		
		
		public AsyncTrack(JSONObject event, HashMap<String, Object> params) {
			this.event_dict = event;
			this.params = params;
		}
		
		@Override
		public void run() {
			// A description whose "track" is false sends nothing; a missing "track" counts as
			// true.
			if (!event_dict.optBoolean("track", true)) {
				return;
			}
			
			try {
				// Waits 400 ms before tracking; an interrupt only cuts the wait short and tracking
				// still goes ahead.
				Thread.sleep(400);
			} catch (InterruptedException e) {}

			JSONObject vars = event_dict.optJSONObject("vars");
			
			HashMap<String, Object> env = new HashMap<String, Object>();
			
			Environment.getInstance().copyTo(env);
			
			if (params != null) {
				// Params are merged after the environment, so on a shared key the message value
				// wins: env user=a and params user=b renders user as b.
				env.putAll(params);
			}

			JSONObject result_dictionary = null;
			if (vars != null) {
				// Replacing "\/" with "/" lets the template work on plain slashes instead of the
				// escaped form produced by toString; the rendered text must parse back into a JSON
				// object.
				String template = vars.toString().replace("\\/", "/");
				String result = renderTemplate(template, env);
				result_dictionary = new JSONObject(result);
			}
			
			if (result_dictionary == null) {
				result_dictionary = new JSONObject();
			}
			
			JSONArray events = event_dict.getJSONArray("events");
			for (int i = 0; i < events.length(); ++i) {
				JSONObject event = events.getJSONObject(i);
				
				Object condition;
				condition = event.opt("condition");
				
				boolean send = false;
				
				// No condition sends. A Boolean sends when true. A String is looked up in the
				// environment and sends only if that value is Boolean true, so "logged_in" with
				// logged_in=true sends. Any other type never sends.
				if (condition == null) {
					send = true;
				} else if (condition instanceof Boolean) {
					if ((Boolean)condition) {
						send = true;
					}
				} else if (condition instanceof String) {
					condition = env.get(condition);
					if (condition instanceof Boolean) {
						if ((Boolean)condition) {
							send = true;
						}
					}
				}
				
				if (send) {
					// Events are timed unless "is_timed" is explicitly false.
					boolean isTimed = event.optBoolean("is_timed", true);
					
					if (isTimed) {
						// End the previously started timed event before tracking a new one
						synchronized (FlurryAnalyticsController.this) {
							if (lastTimedEvent != null) {
								FlurryAgent.endTimedEvent(lastTimedEvent);
							}
							lastTimedEvent = event.optString("name");
						}
					}
					
					// A page view is logged unless "is_pageview" is explicitly false.
					if (event.optBoolean("is_pageview", true)) {
						FlurryAgent.onPageView();
					}
					
					JSONObject additional_vars = event.optJSONObject("vars");
					
					if (additional_vars != null) {
						String extra_result = renderTemplate(
								additional_vars.toString().replace("\\/", "/"), env);
						// result_dictionary is shared across loop iterations, so per-event vars
						// added here also go out with every later event in the same description.
						result_dictionary.putAll(new JSONObject(extra_result));
					}
					
					HashMap<String, String> out = new HashMap<String, String>(
							result_dictionary.size());
		
					for (String dictKey: result_dictionary.keySet()) {
						// Each value is turned into a String because Flurry receives a
						// String-to-String map.
						out.put(dictKey, result_dictionary.getString(dictKey));
					}
					
					if (Utils.isLoggingEnabled()) {
						Logger.logf(TAG, "%s - %s", event.getString("name"), out);
					}
					// A timed event logged here stays open until the next timed event on any
					// thread ends it.
					FlurryAgent.logEvent(event.getString("name"), out, isTimed);
				}
			}
		}
	}
}
