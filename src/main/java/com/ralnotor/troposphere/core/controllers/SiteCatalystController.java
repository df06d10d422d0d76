/*
 * Sends analytics state calls through the Adobe Mobile Analytics library. init hands the
 * configured settings to the library, loads default jump variables and registers track as an
 * observer for each configured app message. Page metadata goes through handleMetadata onto a
 * delayed, low-priority TrackThread, while app messages and "track" actions go through track. Both
 * paths render their variables with convertVars and then report them through the synchronized
 * trackSync. onStart runs on launch and push messages and rewrites a stored list of campaign codes
 * from the past year, publishing the result in the shared Environment under "campaign".
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;

import com.adobe.mobile.Analytics;
import com.samskivert.mustache.Mustache;
import com.ralnotor.troposphere.IntentReceiver;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@TroposphereController
public class SiteCatalystController extends Controller {

    /**
     * Configured app messages keyed by message name. Each entry may hold a "track" flag and a
     * "vars" map of templates, and is read both in init and in track.
     */
    private JSONObject                           appMessages;

    /**
     * Default variable tree merged into every page's "sitecatalyst" metadata by TrackThread,
     * without overriding keys the page already sets.
     */
    private JSONObject                           jumps;

    public SiteCatalystController(NavigationManager manager) {
        super(manager);
    }

    @Override
    public void init() throws Exception {
        JSONObject cfg = Config.getJSONObject(getAddress("settings"));

        if (cfg != null) {
            // The settings object is serialized to JSON bytes and given to the library as its
            // configuration stream, replacing whatever configuration it would otherwise load.
            InputStream configInput = new ByteArrayInputStream(cfg.toString()
                    .getBytes());
            com.adobe.mobile.Config.overrideConfigStream(configInput);

            com.adobe.mobile.Config.setDebugLogging(Utils.isLoggingEnabled());
            if (Utils.isLoggingEnabled()) {
                Logger.log("cfg: " + cfg.toString(2), "analytics");
            }
        }
        // The library receives the activity as its context whether or not settings were found.
        com.adobe.mobile.Config.setContext(TroposphereActivity.getActivity());

        NotificationCenter.bind(this);

        jumps = Config.getJSONObject(getAddress("jumps"));

        // Reflection lookup of track using NotificationCenter's supported parameter types. If no
        // declared method matches those types, getDeclaredMethod throws and init fails, which
        // init's throws clause allows.
        Method method = SiteCatalystController.class.getDeclaredMethod(
                "track", NotificationCenter.SUPPORTED_PARAM_TYPES);

        appMessages = Config.getJSONObject(getAddress("app_messages"));
        if (appMessages != null) {
            for (String message : appMessages.keySet()) {
                JSONObject param = appMessages.optJSONObject(message);
                Boolean track = (Boolean) param.get("track");
                // A missing "track" flag counts as true, so a message is observed unless its entry
                // sets "track" to false.
                if (track == null || track) {
                    NotificationCenter.addObserver(this, method, message);
                }
            }
        }
    }
    
    @Override
    public void handleMetadata(JSONObject metadata, final String url) {
        if (Utils.isLoggingEnabled()) {
            Logger.logf(TAG, "tracking %s -> %s", url, metadata);    
        }
        
        // Each metadata call gets its own thread, so handleMetadata returns at once.
        new TrackThread(url, metadata).start();
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        return false;
    }

    private class TrackThread extends Thread {
        private final String url;
        private final JSONObject metadata;
        
        public TrackThread(String url, JSONObject metadata) {
            this.url = url;
            this.metadata = metadata;
            // Minimum priority keeps analytics work behind UI threads.
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            try {
                try {
                    // The 800 ms pause runs before anything is read. An interrupt only prints a
                    // stack trace, and tracking still goes ahead.
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                JSONObject map = metadata.optJSONObject("sitecatalyst");
                if (map == null) {
                    map = new JSONObject();
                }
                // A deep copy of jumps is merged into the page map, so nested maps from jumps are
                // never shared with or altered through page data.
                mergeMaps(Utils.deepCopy(jumps), map);

                Boolean track = (Boolean) map.get("track");
                // As with app messages, tracking is skipped only when "track" is explicitly false.
                if (track == null || track) {
                    JSONObject vars;

                    if (map.containsKey("vars")) {
                        vars = map.getJSONObject("vars");
                    } else {
                        vars = new JSONObject();
                    }

                    // With no pageName in vars, the page URL is used, e.g. vars {"channel":"x"}
                    // for url "u" become {"channel":"x","pageName":"u"}.
                    if (!vars.containsKey("pageName")) {
                        vars.put("pageName", url);
                        map.put("vars", vars);
                    }

                    // convertVars without a context map, so templates see only what the
                    // Environment supplies.
                    trackSync(convertVars(vars));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Recursive merge in which dest wins. Keys missing from dest are copied from src. When
         * both sides hold maps, the merge descends into them. In every other clash dest is left as
         * it is. Example: src {"a":1,"v":{"b":2}} into dest {"a":9,"v":{}} gives
         * {"a":9,"v":{"b":2}}.
         */
        private void mergeMaps(JSONObject src, JSONObject dest) {
            for (String key : src.keySet()) {
                if (dest.containsKey(key)) {
                    Object destValue = dest.get(key);
                    Object srcValue = src.get(key);
        
                    if (destValue instanceof JSONObject && srcValue instanceof JSONObject) {
                        JSONObject srcValueMap  = (JSONObject)srcValue;
                        JSONObject destValueMap = (JSONObject)destValue;
        
                        mergeMaps(srcValueMap, destValueMap);
                    }
                } else {
                    dest.put(key, src.get(key));
                }
            }
        }

    }
        
    /**
     * Tracks the given app message with the variables configured for it.
     */
    public void track(NotificationCenter.AppMessage message) {
        JSONObject params = null;

        // With no configuration, or for an unknown message name, event stays null and only the
        // message's own extra is tracked.
        JSONObject event = appMessages == null ? null : appMessages.optJSONObject(message.name);

        if (event != null) {
            params = event.optJSONObject("vars");
        }

        if (params == null) {
            params = new JSONObject();
        } else {
            // A copy, so this message's extra and pageName stay out of the configured vars.
            params = new JSONObject(params);
        }

        if (message.extra != null) {
            // Values from the message extra replace configured vars with the same key.
            params.putAll(message.extra);
        }

        // The message name is the fallback page name.
        if (!params.containsKey("pageName")) {
            params.put("pageName", message.name);
        }

        // The message extra also serves as the render context, so templates in vars can refer to
        // its keys.
        final JSONObject converted = convertVars(params, message.extra);

        // The library call is made on a new thread, so track returns without waiting for it.
        new Thread() {
            @Override
            public void run() {
                trackSync(converted);
            }
        }.start();
    }
    
    /**
     * Instance-synchronized, so calls from TrackThreads and track threads reach trackState one at
     * a time.
     */
    protected synchronized void trackSync(JSONObject vars) {
        String pageName = (String) vars.get("pageName");
        if (Utils.isLoggingEnabled()) {
            Logger.log("Logging: " + pageName + "->" + vars, "analytics");
        }       
        
        Analytics.trackState(pageName, vars);
    }

    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag, NavigationManager.ActionRequestListener listener) {

        if (action.equals("track")) {
            // Action params carry the message name under "event" and the optional extra under
            // "params".
            track(new NotificationCenter.AppMessage(params.getString("event"), params.optJSONObject("params")));
        }
    }

    private static JSONObject convertVars(JSONObject vars) {
        return convertVars(vars, null);
    }

    /**
     * Builds the map that is sent to the library. Under the "events" key, each event maps to a
     * Boolean, or to a String naming an Environment entry. Events that resolve to true are emitted
     * with the value 1, and all others are dropped. Every other non-empty key is rendered as a
     * Mustache template against the context map, with HTML escaping off and missing values
     * rendered as "". Example: {"pageName":"{{title}}"} with title "Home" gives
     * {"pageName":"Home"}. Static synchronization serializes all renders.
     */
    private synchronized static JSONObject convertVars(JSONObject vars, JSONObject cache) {
        JSONObject trackParams = new JSONObject();

        if (cache == null) {
            cache = new JSONObject();
        }

        // Environment.copyTo receives the context map just before any rendering, so the loop below
        // renders against the map as it stands after that call.
        Environment.getInstance().copyTo(cache);

        for (String key : vars.keySet()) {
            if (key == null || key.length() == 0) {
                continue;
            }

            if (key.equals("events")) {
                JSONObject map = vars.getJSONObject(key);

                for (String eventKey : map.keySet()) {
                    Object eventCondition = map.get(eventKey);
                    if (eventKey == null || eventCondition == null) {
                        continue;
                    }
                    boolean condition = false;
                    if (eventCondition instanceof Boolean) {
                        condition = (Boolean) eventCondition;
                    } else if (eventCondition instanceof String) {
                        Object enabled = Environment.getInstance().get(eventCondition);
                        if (enabled != null) {
                            // An Environment entry used as an event condition is cast to Boolean,
                            // so it must hold a Boolean value.
                            condition = (Boolean)enabled;
                        }
                    }

                    if (condition) {
                        trackParams.put(eventKey, 1);
                    }
                }
            } else {
                String varText = vars.get(key) == null ? null : vars.get(key).toString();

                if (!TextUtils.isEmpty(varText)) {
                    String value = Mustache.compiler().emptyStringIsFalse(true).escapeHTML(false).defaultValue("").compile(varText).execute(cache);
                    
                    // Templates that render to an empty string are left out of the result rather
                    // than sent as blank values.
                    if (value != null && value.length() != 0) {
                        trackParams.put(key, value);
                    }
                }
            }
        }

        return trackParams;
    }
    
    @NotificationMethod(messages =
    {
        "app.launch_from_background",
        "app.launch",
        "app.received_push_notification"
    })
    public void onStart(final NotificationCenter.AppMessage appMessage) {
        // The update runs on its own thread, started for each listed launch or push message.
        new Thread() {
            @Override
            public void run() {
                // Key of the stored JSON, which holds
                // {"campaign_codes":[{"code":...,"expires":seconds},...]}.
                String campaignsUrl = "http://localstorage/sitecatalyst/campaign_codes_from_past_year";

                ResourceUpdater updater = new ResourceUpdater() {                
                    @Override
                    public byte[] updateResource(byte[] body) {
                        JSONObject deepLinkParameters = null;
                        // Deep-link parameters are read only when the extra carries "cc".
                        if (appMessage.extra != null && appMessage.extra.containsKey("cc")) {
                            deepLinkParameters = IntentReceiver.convertDeepLinkExtras(appMessage.extra);
                        } 
                        
                        String joinedCampaignCodes = deepLinkParameters == null ? null : (String)deepLinkParameters.get("campaign_code");
                        // A comma-joined value such as "a,b" yields the codes ["a","b"]. Only the
                        // first of them becomes campaign.code further down.
                        String[] campaignCodes = joinedCampaignCodes == null ? null : joinedCampaignCodes.split(",");
                        
                        byte[] result = null;
                        // With no stored list and no incoming codes, null is returned.
                        if (body != null || campaignCodes != null) {
                            JSONObject map;
                            JSONArray codes;
                            if (body == null) {
                                map = new JSONObject();
                                codes = new JSONArray();
                                map.put("campaign_codes", codes);
                            } else {
                                map = new JSONObject(new String(body));
                                codes = map.getJSONArray("campaign_codes");
                            }
                            
                            int len = codes.length();
                            ArrayList<Integer> toDelete = new ArrayList<Integer>(len);
                            // Each flag starts true and is cleared when its code matches a stored
                            // entry. Codes still flagged are appended later as new entries.
                            boolean[] newCampaigns = campaignCodes == null ? null : new boolean[campaignCodes.length];
                            
                            if (newCampaigns != null) {
                                for (int i = 0; i < newCampaigns.length; i++) {
                                    newCampaigns[i] = true;
                                }
                            }
                            
                            for (int i = 0; i < len; i++) {
                                JSONObject campaign = codes.getJSONObject(i);
                                
                                boolean checkExpiration = true;

                                if (campaignCodes != null) {
                                    for (int j = 0; j < campaignCodes.length; j++) {
                                        String code = campaignCodes[j];
                                        
                                        if (code.equals(campaign.getString("code"))) {
                                            //campaign found - prolongate expiration date
                                            
                                            campaign.put("expires", (int)(31556952L + System.currentTimeMillis() / 1000L));
                                            newCampaigns[j] = false;
                                            checkExpiration = false;
                                            break;
                                        }    
                                    }
                                }
                                
                                if (checkExpiration) {
                                    // Stored seconds are widened to long before multiplying, then
                                    // compared with milliseconds. Entries whose expiry has passed
                                    // are queued for deletion unless they were just renewed.
                                    long expires = (long)campaign.getInt("expires") * 1000;
                                    if (expires < System.currentTimeMillis()) {
                                        toDelete.add(Integer.valueOf(i));
                                    }
                                    
                                }
                            }
                            
                            // remove from the end so earlier removals don't shift later indices
                            for (int k = toDelete.size() - 1; k >= 0; k--) {
                                int idToDelete = toDelete.get(k);
                                codes.remove(idToDelete);
                            }
                            
                            if (newCampaigns != null) {                                
                                for (int i = 0; i < newCampaigns.length; i++) {
                                    if (newCampaigns[i]) {
                                        // A new code gets the same one-year expiry as a renewed
                                        // one.
                                        JSONObject newCampaign = Utils.mapFromArray("code", campaignCodes[i], "expires", (int)(31556952L + System.currentTimeMillis() / 1000L));
                                        codes.add(newCampaign);
                                    }
                                }
                            }
                            
                            Environment env = Environment.getInstance();
                            
                            // The shared "campaign" map is created on first use, so later runs
                            // update the same object.
                            JSONObject campaign = (JSONObject)env.get("campaign");
                            if (campaign == null) {
                                campaign = new JSONObject();
                                env.put("campaign", campaign);
                            }
                            
                            len = codes.length();
                            StringBuilder codesFromPastYear = new StringBuilder();
                            // Remaining codes are joined with commas in list order, e.g. entries
                            // "a" and "b" give "a,b", and an empty list gives "".
                            for (int i = 0; i < len; i++ ) {
                                if (codesFromPastYear.length() > 0) {
                                    codesFromPastYear.append(',');
                                }
                                JSONObject codeObj = codes.getJSONObject(i);
                                codesFromPastYear.append(codeObj.getString("code"));
                            }
                            campaign.put("codes_from_past_year", codesFromPastYear.toString());
                            
                            // code, source, medium and content are only replaced when deep-link
                            // data arrived. Otherwise the values from earlier runs stay in the
                            // map.
                            if (deepLinkParameters != null) {
                                campaign.put("code", campaignCodes == null || campaignCodes.length == 0 ? null : campaignCodes[0]);
                                String[] additionalCodeParams = new String[] {"source", "medium", "content"};
                                for (String codeParam : additionalCodeParams) {
                                    // The source, medium and content values are read from the
                                    // deep-link keys campaign_source, campaign_medium and
                                    // campaign_content.
                                    campaign.put(codeParam, deepLinkParameters.get("campaign_" + codeParam));
                                }
                            }
                            
                            result = map.toString().getBytes();
                        }
                        return result;
                    }
                    
                };
                
                Controller.resourcePut(campaignsUrl, updater);
            }
        }.start();
    }
}
