/*
 * Keeps a persisted inbox of push notifications, fetches new ones from a web service, and marks
 * entries as visited when the app navigates to their jump URLs. The observers registered in init
 * drive it. Launch and push events start a RequestTask, which posts to the service on a background
 * thread. Back on the main thread, the task puts the new entries in front, persists the inbox,
 * rebuilds the URL map and rechecks the last visited URLs. checkLink and the mark_read action set
 * the visited flag, persist the inbox and recount the action bar badge. The map is built only by
 * onAppLaunch and after a successful fetch, so checkLink does nothing before then.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

@TroposphereController
public class PushInboxController extends Controller {
    /**
     * Inbox as last loaded, persisted or fetched, with each fetch's entries placed ahead of older
     * ones. getPushInbox loads it lazily, but setActionBarBadge and mark_read read this field
     * directly and treat null as empty.
     */
    private JSONArray pushInbox;
    /**
     * Maps the normalized jump URL of each unvisited notification to that JSONObject, or to an
     * ArrayList of them when several share a URL. It is null when the inbox is empty or not yet
     * mapped, which makes checkLink a no-op.
     */
    private HashMap<String, Object> urlToNotification;

    /**
     * Last non-modal jump URL, kept so that a fetch finishing after the jump can still mark its
     * notifications visited.
     */
    private String lastUrl;
    /**
     * Last URL from an external jump, rechecked after each fetch for the same reason.
     */
    private String lastExtenalUrl;

    public PushInboxController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        NotificationCenter.addObserver(this, "app.launch", "onAppLaunch");
        // Both launch events go to onAppLaunch, so returning from background also refetches the
        // inbox.
        NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunch");
        // Incoming pushes trigger a fetch, but refreshNotifications only starts it while the
        // activity is in the foreground.
        NotificationCenter.addObserver(this, "app.received_push_notification", "refreshNotifications");

        NotificationCenter.addObserver(this, "navigation.external_jump", "onExternalJump");
    }

    /**
     * Records and checks every jump that is not a modal transition, and always returns false after
     * the base handling.
     */
    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);

        if (!LayoutManager.isTransitionModal(response.state)) {
            lastUrl = response.getURL();
            checkLink(lastUrl);
        }

        return false;
    }

    /**
     * Marks every notification whose jump URL matches url as visited. The key drops the fragment
     * and then the query parameters, so ".../a?x=1#top" and ".../a" hit the same entry. The entry
     * is then removed so a repeat visit does not persist again, and the whole inbox is persisted
     * and the badge recounted.
     */
    private void checkLink(String url) {
        if (urlToNotification != null) {
            String key = Utils.removeParams(Utils.removeFragment(url));
            Object value = urlToNotification.get(key);

            if (value != null) {
                // A single match is stored as the object itself, several as the list built by
                // createJumpMap.
                if (value instanceof JSONObject) {
                    ((JSONObject)value).put("visited", true);
                }
                else {
                    @SuppressWarnings("unchecked")
                    ArrayList<JSONObject> list = (ArrayList<JSONObject>)value;
                    for (JSONObject entry : list) {
                        entry.put("visited", true);
                    }
                }

                urlToNotification.remove(key);

                JSONArray notifications = getPushInbox();
                Environment.getInstance().persist(new JSONObject("push_inbox", notifications).toString());

                setActionBarBadge();
            }
        }
    }

    /**
     * Loads the persisted array under "persist.push_inbox" once and caches it; if nothing is
     * stored it stays null and is looked up again on the next call.
     */
    private JSONArray getPushInbox() {
        if (pushInbox == null) {
            pushInbox = Environment.getInstance().searchJSONArray("persist.push_inbox");
        }
        return pushInbox;
    }

    /**
     * The URL map is built only on the first launch handled while the map is null, but a fetch is
     * always started.
     */
    public void onAppLaunch() {
        if (urlToNotification == null) {
            createJumpMap();
        }

        new RequestTask().execute();
    }

    public void refreshNotifications() {
        if (TroposphereActivity.getActivity().isForeground()) {
            new RequestTask().execute();
        }
    }

    /**
     * Counts inbox entries without a true "visited" flag: 0 sends a null text, 1 to 4 send their
     * digit, 5 or more send "5+", so 7 unread shows "5+".
     */
    private void setActionBarBadge() {
        int size = pushInbox == null ? 0 : pushInbox.size();
        int unreadCount = 0;

        for (int i = 0; i < size; i++) {
            if (!pushInbox.getJSONObject(i).optBoolean("visited")) {
                unreadCount++;
            }
        }

        String text = null;
        if (unreadCount > 0 && unreadCount < 5) {
            text = Integer.toString(unreadCount);
        }
        else if (unreadCount >= 5){
            text = "5+";
        }

        // The badge change goes out as an action URL handled by the navigation manager rather than
        // by touching the action bar directly.
        String url = Utils.createActionUrl("actionbar", "set_badge", new JSONObject("name", "inbox", "text", text));
        manager.handleUrl(url);
    }

    /**
     * Rebuilds the map from scratch from unvisited notifications that have a jump_url. Each URL is
     * stripped of fragment and parameters and resolved against the configured base URL, so
     * relative jump URLs become absolute keys.
     */
    private void createJumpMap() {
        JSONArray notifications = getPushInbox();
        if (notifications == null || notifications.isEmpty()) {
            // With no map the badge is not updated here; the fetch callback calls
            // setActionBarBadge itself afterwards.
            urlToNotification = null;
        }
        else {
            urlToNotification = new HashMap<String, Object>();

            int size = notifications.size();
            for (int i = 0; i < size; i++) {
                JSONObject notification = notifications.getJSONObject(i);
                boolean visited = notification.optBoolean("visited");

                // Visited notifications are left out, so they cannot be marked or counted again
                // through the map.
                if (!visited) {
                    String url = notification.optString("jump_url");
                    if (url != null) {
                        url = Utils.realUrl(Utils.removeParams(Utils.removeFragment(url)),
                                Config.getURL());
                        Object value = urlToNotification.get(url);
                        // The first notification for a URL is stored alone. The second turns the
                        // entry into a list of both and re-registers the slash alias with that
                        // list. A third or later one is appended to the list the alias shares.
                        if (value == null) {
                            urlToNotification.put(url, notification);
                            fixPath(url, notification);
                        }
                        else if (value instanceof JSONObject) {
                            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                            list.add((JSONObject) value);
                            list.add(notification);

                            urlToNotification.put(url, list);
                            fixPath(url, list);
                        }
                        else {
                            @SuppressWarnings("unchecked")
                            ArrayList<JSONObject> list = (ArrayList<JSONObject>) value;
                            list.add(notification);
                        }
                    }
                }
            }

            setActionBarBadge();
        }
    }

    private void fixPath(String url, Object value) {
        URI uri;
        try {
            uri = new URI(url);
        }
        catch (URISyntaxException e) {
            return;
        }
        if (TextUtils.isEmpty(uri.getPath())) {
            urlToNotification.put(url +"/", value);
        }
    }

    public void onExternalJump(NotificationCenter.AppMessage message) {
        // A missing "url" extra yields null and the jump is ignored.
        lastExtenalUrl = message.extra.optString("url", null);
        if (lastExtenalUrl != null) {
            checkLink(lastExtenalUrl);
        }
    }

    @Override
    public void handleAction(String actionName, JSONObject params, Object sessionTag,
            NavigationManager.ActionRequestListener listener) {
        // mark_read marks every inbox entry whose "id" equals one of the given ids; other action
        // names are ignored. It changes only the loaded inbox field and then persists and recounts
        // as checkLink does, even when no ids were given.
        if (actionName.equals("mark_read")) {
            JSONArray ids = params.optJSONArray("ids");
            int size = ids == null ? 0 : ids.size();

            for (int i = 0; i < size; i++) {
                String id = ids.getString(i);

                int pushInboxSize = pushInbox == null ? 0 : pushInbox.size();
                for (int j = 0; j < pushInboxSize; j++) {
                    JSONObject notification = pushInbox.getJSONObject(j);
                    if (notification.getString("id").equals(id)) {
                        notification.put("visited", true);
                    }
                }
            }

            JSONArray notifications = getPushInbox();
            Environment.getInstance().persist(new JSONObject("push_inbox", notifications).toString());

            setActionBarBadge();
        }
    }

    /**
     * Fetches notifications newer than the first stored entry. The network work runs in
     * doInBackground, and all state changes are posted to the main thread's handler.
     */
    private class RequestTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The service URL is a template; its product and device placeholders are filled in
            // below, after the password hash is computed.
            String inboxWsUrl = Config.getURL(getAddress("inbox_ws_url"));
            Environment env = Environment.getInstance();

            JSONArray oldNotifications = getPushInbox();
            // Serialized once because the same string is both hashed into the password and sent as
            // the body, so the two must stay identical.
            String jsonString = findAfterId(oldNotifications).toString();

            try {
                byte[] json = jsonString.getBytes("utf-8");

                String shortName = Config.getString("shortname").toLowerCase();
                String vendorId = Utils.getVendorId();

                // The password is the hex SHA-256 of a fixed salt, the exact body bytes, the
                // vendor id and the lower-cased short name, in that order; changing any part or
                // the order changes the credentials sent.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update("SALT_PLACEHOLDER".getBytes());
                md.update(json);
                md.update(vendorId.getBytes());
                md.update(shortName.getBytes());

                byte[] passwordHash = md.digest();
                String password = bin2hex(passwordHash);

                Logger.log("inboxWsUrl url: " +inboxWsUrl +"\n" +jsonString, TAG);

                // product_id and device_id are filled with the same short name and vendor id that
                // went into the hash.
                inboxWsUrl = renderTemplate(inboxWsUrl, new JSONObject("product_id", shortName, "device_id", vendorId));

                Logger.log("inboxWsUrl url: " +inboxWsUrl +"\n" +jsonString, TAG);

                URL url = new URL(inboxWsUrl);

                HttpPost httpPost = new HttpPost(url.toString());

                // Sent as a preemptive HTTP Basic header with the short name as user, without
                // waiting for a challenge.
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(shortName, password);
                httpPost.addHeader(BasicScheme.authenticate(credentials, "US-ASCII", false));

                StringEntity entity = new StringEntity(jsonString);
                entity.setContentType("application/json;charset=UTF-8");
                entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
                httpPost.setEntity(entity);

                HttpClient httpclient = new DefaultHttpClient();

                HttpParams httpParams = httpclient.getParams();
                // Connect and socket read timeouts are both 10 seconds (10000 ms).
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);

                HttpResponse response = httpclient.execute(httpPost);

                if (response.getEntity() != null) {
                    int code = response.getStatusLine().getStatusCode();

                    if (Utils.isLoggingEnabled()) {
                        Logger.logf(TAG, "response code: %d", code);
                    }

                    // Only 200 and 201 are parsed; other codes merely log the body when logging is
                    // on, and the stored inbox stays as it was.
                    if (code == 200 || code == 201) {
                        byte[] data = Utils.readDataFromStream(response.getEntity().getContent());
                        JSONObject responseData = new JSONObject(data);

                        if (Utils.isLoggingEnabled()) {
                            Logger.logf(TAG, "response data: %s", responseData);
                        }

                        final JSONArray notifications = responseData.getJSONArray("notifications");
                        // Measured before the merge, so "push_inbox.refresh" is posted only when
                        // the service returned at least one entry.
                        final boolean hasNew = notifications.size() > 0;
                        // The inbox and its map are read and changed on the main thread only, as by
                        // jumps and mark_read.
                        TroposphereActivity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // New entries go first and old ones after them, so index 0, which
                                // findAfterId sends as after_id next time, comes from the latest
                                // fetch.
                                pushInbox = notifications;
                                if (oldNotifications != null) {
                                    pushInbox.addAll(oldNotifications);
                                }
                                env.persist(new JSONObject("push_inbox", pushInbox).toString());
                                // The map is rebuilt after the merge so new notifications become
                                // matchable. The last URLs are rechecked so that a page already
                                // open marks its new notifications visited.
                                createJumpMap();

                                if (lastUrl != null) {
                                    checkLink(lastUrl);
                                }

                                if (lastExtenalUrl != null) {
                                    checkLink(lastExtenalUrl);
                                }

                                if (hasNew) {
                                    NotificationCenter.postNotification("push_inbox.refresh", "push_inbox", pushInbox);
                                }
                                setActionBarBadge();
                            }
                        });
                    }
                    else if (Utils.isLoggingEnabled()) {
                        byte[] data = Utils.readDataFromStream(response.getEntity().getContent());
                        if (data != null) {
                            Logger.logf(TAG, "response error: %s", new String(data));
                        }
                    }
                }
                httpclient.getConnectionManager().shutdown();
            }
            catch (Exception e) {
                if (Utils.isLoggingEnabled()) {
                    Logger.error("", e);
                }
            }

            return null;
        }

        /**
         * Formats bytes as lower-case hex padded to two digits per byte. For a 32-byte digest the
         * pattern is "%064x", so leading zero bytes are kept; signum 1 keeps the number positive.
         */
        private String bin2hex(byte[] bytes) {
            return String.format("%0" + (bytes.length * 2) + 'x', new BigInteger(1, bytes));
        }

        /**
         * Builds the request body: {} when no inbox is stored, otherwise "after_id" set to the id
         * of the first entry, or to null when the stored inbox is empty.
         */
        private JSONObject findAfterId(JSONArray oldNotifications) {
            JSONObject body;

            if (oldNotifications == null) {
                body = new JSONObject();
            }
            else {
                String afterId = null;
                if (oldNotifications.size() > 0) {
                    afterId = oldNotifications.getJSONObject(0).getString("id");
                }

                body = new JSONObject("after_id", afterId);
            }

            return body;
        }
    }
}
