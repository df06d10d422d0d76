/*
 * Runs a login/logout modal backed by a web service and keeps the login state in app preferences
 * and in the shared Environment. init copies the stored login into the Environment and imports old
 * registration data. Through refreshUserData it then logs in silently with that data when nothing
 * is stored, and the same refresh runs again when the app returns from the background. A jump
 * picks the login or logout HTML template from the URL fragment, downloads it under the name html
 * and renders it into an HtmlView inside a modal. Login and Cancel links in that page come back
 * through processUrl; a successful login saves the response and posts notifications, while logout
 * clears the preferences after a delay.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.OldRegistrationDBHelper;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.util.HashMap;

import org.telvono.JSONObject;

public class AGSLoginController extends AsynchronousController<ModalLayout> {

    private static final String PREFERENCES_NAME = "agslogin";

    private static enum LoginState {LOGIN, LOGOUT}

    private LoginState state;

    private HtmlView htmlView;

    /**
     * Old credentials as an email and password pair. It is set to null once a login succeeds, so
     * refreshUserData stops retrying.
     */
    private Pair<String, String> oldLoginData;

    public AGSLoginController(NavigationManager navigationManager) {
        super(navigationManager, "application/x-ags-login+json");
    }

    @Override
    protected void init() throws Exception {
        Environment env = Environment.getInstance();
        String userDataStr = prefs().getString("user_key", null);
        if (userDataStr != null) {
            JSONObject userData = new JSONObject(userDataStr);
            env.put("ags_login", userData);
        }
        // Defaults to false when nothing was stored.
        env.put("is_logged_in", prefs().getBoolean("is_logged_in", false));
        env.put("login_url", Config.opt(getAddress("login_url")));
        env.put("user_email", prefs().getString("user_email", null));
        oldLoginData = OldRegistrationDBHelper.importOldRegistrationData();
        refreshUserData();
        NotificationCenter.addObserver(this, "app.launch_from_background",
            "refreshUserData", NotificationCenter.EMPTY_PARAM);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);

        // When checkLink rejects the response, the jump is declined and no modal is shown.
        if (!checkLink(response)) {
            return false;
        }

        this.requestTemplates();
        this.manager.getLayoutManager().setModal(this.view, this);

        return true;
    }

    @Override
    protected void createView() {
        view = (ModalLayout) TroposphereActivity.context.getLayoutInflater().inflate(R.layout.login, getParentView(), false);
        // The modal takes 50% of the height and 80% of the width on tablets, and 90% of both
        // elsewhere.
        view.setPercentageHeight(Utils.isTablet() ? 50 : 90);
        view.setPercentageWidth(Utils.isTablet() ? 80 : 90);
        htmlView = (HtmlView) view.findViewById(R.id.html);
        htmlView.setController(this);
        htmlView.setHasIndicator(true);
        htmlView.setBackgroundColor(Color.WHITE);
        view.findViewById(R.id.navbar).setVisibility(View.GONE);
    }

    private void requestTemplates(){
        // The base class version is called, not this class's override, so view, htmlView,
        // resources and baseUrl stay set; baseUrl is read on the next line.
        super.cancelDownloadingResources();
        String fragment = Utils.getFragment(this.baseUrl);
        String templateUrl;
        // A fragment starting with Logout selects the logout template and state; anything else,
        // including no fragment at all, means login.
        if (fragment != null && fragment.startsWith("Logout")) {
            state = LoginState.LOGOUT;
            templateUrl = resources.getString("logout_template_url");
        } else {
            state = LoginState.LOGIN;
            templateUrl = resources.getString("login_template_url");
        }
        // render reads the template back under the name html.
        this.addAsynchronousRequest(Utils.realUrl(templateUrl, this.baseUrl), "html", null);
        this.downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // A null context renders the template with no error message.
        render(null);
        if (state == LoginState.LOGOUT) {
            // The logout page stays visible for three seconds before logout clears the session and
            // closes the modal.
            TroposphereActivity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logout();
                }
            }, 3000); //delay for 3 seconds
        }
    }

    private void render(JSONObject ctx){

        // A silent login from old registration data has no page to render on.
        if (this.asyncStates == null) return;
        AsyncState htmlState = this.getAsyncState("html");
        String template = (String)htmlState.value;
        String html = renderTemplate(template, ctx);

        if (htmlView != null){

            htmlView.loadDataWithBaseUrl(this.baseUrl, html);
        }
    }

    private void logout() {

        Environment env = Environment.getInstance();
        env.remove("user_email");
        env.remove("ags_login");
        env.remove("is_logged_in");
        // Clearing the whole preferences file removes user_key, is_logged_in and user_email, the
        // keys that login writes.
        TroposphereActivity.getActivity().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().clear().commit();
        manager.getLayoutManager().clearModal();
        NotificationCenter.postNotification("ags.logout");
        NotificationCenter.postNotification("appstore.reload");
        NotificationCenter.postNotification("gater.check");
    }

    @Override
    public void processUrl(String url){

        String fragment = Utils.getFragment(url);

        if (fragment != null) {

            if (fragment.startsWith("Cancel")) {
                manager.getLayoutManager().removeModal();
                return;
            } else if (fragment.startsWith("Login")) {
                htmlView.showIndicator();
                HashMap<String, String> params = Utils.parseParameters(url);
                // The entered email is placed in the Environment before the request is sent.
                Environment.getInstance().put("email_address", params.get("email_address"));
                login(params);
                return;
            }
        }

        super.processUrl(url);
    }

    private void login(HashMap<String, ?> params) {

        String wsUrl = Config.getString(getAddress("login_ws"));

        // The service URL is rendered against a copy of params; the callback later reads
        // email_address from the original.
        wsUrl = renderTemplate(wsUrl, Utils.deepCopy(params));

        CacheRequest request = new CacheRequest(wsUrl, new WebCache.AsyncRequestAdapter() {

            @Override
            public void requestFinished(CacheResponse response) {

                try {
                    // Only a status of 200 is checked for a response or error body; any other
                    // status shows an error built from the response.
                    if (response.getStatusCode() == 200) {

                        JSONObject res = response.getResources();

                        if (res.containsKey("response")) {

                            String userEmail = Utils.decode((String) params.get("email_address"));

                            JSONObject jsonResponse = res.getJSONObject("response");
                            // With apply, the preferences change in memory right away and are
                            // written to disk in the background.
                            prefs().edit().putString("user_key", jsonResponse.toString()).putBoolean("is_logged_in", true).putString("user_email",userEmail)
                                   .apply();
                            Environment.getInstance().put("ags_login", jsonResponse);
                            Environment.getInstance().put("is_logged_in", true);
                            Environment.getInstance().put("user_email", userEmail);
                            manager.getLayoutManager().clearModal();
                            
                            oldLoginData = null;
                            OldRegistrationDBHelper.setMigrated(true);
                            NotificationCenter.postNotification("ags.login");
                            NotificationCenter.postNotification("appstore.reload");
                        	NotificationCenter.postNotification("background_update.begin");
                        } else if (res.containsKey("error")) {

                            // A service error is shown by rendering the current template again,
                            // with the error description as context.
                            String desc = res.getJSONObject("error").getString("description");
                            render(new JSONObject("error", desc));
                        }
                    } else {
                        showError(response);
                    }
                } catch (Exception ex) {
                	// Any exception, such as a missing key or a wrong type in the body, is
                	// reported as a synthesized status 500 through showError.
                	showError(null);
                }
            }

            @Override
            public void requestFailed(CacheResponse response) {

                showError(response);
            }

            private void showError(CacheResponse response) {

                if (response == null) {
                    response = new CacheResponse(null, null, 500);
                }
                String desc = getErrorString(response);
                render(new JSONObject("error", desc));
            }
        });

        WebCache.getInstance().get(request);
    }

    public SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Besides the base cleanup, drops the views, resources and page address, so render has no
     * HtmlView to load into until a new view is created.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        view = null;
        htmlView = null;
        resources = null;
        baseUrl = null;
        Logger.log("cancelled", "devdm");
    }
    
    /**
     * Runs only while old credentials exist and no user_key is stored. The login then goes out
     * with no modal open, and render handles that case by returning early.
     */
    public void refreshUserData() {
    	if (this.oldLoginData!= null && prefs().getString("user_key", null) == null) {
           this.login(new JSONObject("email_address", this.oldLoginData.first, "password", this.oldLoginData.second));
        }
    }
}
