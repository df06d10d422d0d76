/*
 * Runs a modal login, registration and logout screen built from downloaded HTML templates and two
 * JSON web services. init reads the service addresses and login settings from Config, copies the
 * saved login state from SharedPreferences into the shared Environment, and binds the notification
 * handlers. handleResources picks a state from the URL fragment and queues four template
 * downloads; once they arrive, renderContent fills the content and navbar HtmlViews. The page
 * reports user actions back through processUrl as fragments, which start LoginTask or
 * RegisterTask; their results update preferences and Environment and reach the page's JavaScript
 * through notifications forwarded by handleAppMessage. A timestamp token guards the delayed
 * automatic login prompt against firing twice or after it has been cancelled.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.telvono.JSONObject;

@TroposphereController
public class RALNOTORLoginController extends BaseController<ModalLayout> {
    private static final String PREFERENCES = "ralnotor_login";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String IS_LOGGED_IN = "is_logged_in";

    /**
     * Decides which template renderContent shows; setState sets it on every resource load, and
     * processUrl sets it when the page asks for the register form.
     */
    private ControllerState state;
    /**
     * Non-null only while a user-submitted login is in flight, so processUrl ignores repeated
     * submissions; onPostExecute clears it.
     */
    private LoginTask loginTask;
    private RegisterTask registerTask;
    private String registrationWs;
    private String loginWs;
    private HtmlView htmlView;
    private boolean loginRequired;
    private String loginUrl;
    private boolean loginOnFirstJump;
    /**
     * Timestamp of the latest requestLogin call; zero means no prompt may fire.
     */
    private long token;
    private HtmlView navbarHtml;

    public RALNOTORLoginController(NavigationManager navManager) {
        super(navManager, "application/x-ralnotor-login+json");
    }

    @Override
    public void init() throws Exception {
        // Both web service addresses are required settings, while the login URL and the
        // login_required flag below are optional and are also published in Environment.
        registrationWs = Config.getString(getAddress("registration_ws"));
        loginWs = Config.getString(getAddress("login_ws"));

        loginUrl = (String) Config.opt(getAddress("login_url"));
        Environment.getInstance().put("login_url", loginUrl);
        loginRequired = Config.opt(getAddress("login_required"), false);
        Environment.getInstance().put("login_required", loginRequired);

        // Mirrors the saved login state into Environment before any handler reads is_logged_in
        // from there.
        refreshLoginData();

        NotificationCenter.bind(this);
    }

    /**
     * The email is published only while the saved flag is true, so a logged-out user leaves no
     * user_email behind in Environment.
     */
    private void refreshLoginData() {
        boolean isLoggedIn = prefs().getBoolean(IS_LOGGED_IN, false);
        String email = prefs().getString(EMAIL, null);

        Environment env = Environment.getInstance();
        env.put("is_logged_in", isLoggedIn);
        if (isLoggedIn) {
            env.put("user_email", email);
        } else {
            env.remove("user_email");
        }
    }

    @Override
    protected void onNewJump(CacheResponse response) {
        // onAppLaunch and onStartFromBackground set this flag; the 1 ms delay posts the navigation
        // to the handler instead of running it inside the current jump.
        if (loginOnFirstJump) {
            requestLogin(1);
        }
    }

    /**
     * Defaults to LOGIN, so any fragment other than Logout or Register, or no fragment at all,
     * shows the login form; the Logout branch does the whole logout here, each time the login URL
     * is loaded with that fragment.
     */
    private void setState(final String url) {
        state = ControllerState.LOGIN;
        String fragment = Utils.getFragmentWithoutParams(url);
        if (fragment != null) {
            switch (fragment) {
                case "Logout":
                    //delete user data
                    saveParams(false, null, null);
                    // Writes a null value under the same PREFERENCES key that LoginTask persists
                    // user_data and user_id under.
                    Environment.getInstance().persist(new JSONObject(PREFERENCES, null).toString());
                    refreshLoginData();

                    state = ControllerState.LOGOUT;
                    hideNavbar();
                    NotificationCenter.postNotification("general.logout");
                    NotificationCenter.postNotification("haymarket.logout");
                    break;
                case "Register":
                    state = ControllerState.REGISTER;
                    break;
            }
        }
    }

    @NotificationMethod(messages = "app.launch")
    public void onAppLaunch()
    {
        Environment env = Environment.getInstance();
        boolean loggedIn = env.optBoolean("is_logged_in");
        // For example, logged out with login_required true gives true, and the next onNewJump
        // opens the login screen.
        loginOnFirstJump = !loggedIn && loginRequired;

        // Logged in according to the saved flag but with no persisted user_id: the stored
        // credentials are sent again in a silent login to restore the user data. That task is not
        // kept in loginTask and posts no notifications.
        if (loggedIn && env.search("persist." + PREFERENCES + ".user_id") == null) {
            String email = prefs().getString(EMAIL, null);
            String password = prefs().getString(PASSWORD, null);
            if (email != null && password != null) {
                JSONObject data = new JSONObject(
                        EMAIL, email,
                        PASSWORD, password,
                        "platform_id", 14,
                        "product", new JSONObject("id", Config.getString("shortname"))
                );
                new LoginTask(data, true).execute();
            }
        }
    }

    @NotificationMethod(messages = "my_account.login")
    public void onMyAccountLogin() {
        // These three handlers only navigate to the login URL; setState later reads the fragment
        // to choose login, register or logout.
        manager.handleUrl(loginUrl, true);
    }

    @NotificationMethod(messages = "my_account.register")
    public void onMyAccountRegister() {
        manager.handleUrl(loginUrl + "#Register", true);
    }

    @NotificationMethod(messages = "my_account.logout")
    public void onMyAccountLogout() {
        manager.handleUrl(loginUrl + "#Logout", true);
    }

    /** get_user_data answers the signed-in user's data that LoginTask keeps. */
    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag, NavigationManager.ActionRequestListener listener) {
        // The license is looked up before the action is checked; any other action, or a missing
        // license, goes to the base class.
        JSONObject userData = Utils.getUserLicense();
        if (action.equals("get_user_data") && userData != null) {
            CacheResponse.jsonResponse(userData).notifyListener(listener);
        } else {
            super.handleAction(action, params, sessionTag, listener);
        }
    }

    @NotificationMethod(messages = "app.launch_from_background")
    public void onStartFromBackground() {
        // Only re-arms the prompt when the modal is not already on screen and the user is logged
        // out.
        if (view == null) {
            boolean loggedIn = Environment.getInstance().optBoolean("is_logged_in");
            if (!loggedIn) {
                loginOnFirstJump = loginRequired;
            }
        }
    }

    @NotificationMethod(messages = "app.exit_to_background")
    public void onExit() {
        // Zeroing the token makes any pending requestLogin runnable see a mismatch and do nothing.
        token = 0;
    }

    /**
     * Each call stamps a new token, and the runnable keeps its own copy; only the latest request
     * still valid when it runs navigates. Example: calls stamped 1000 and 1005 leave the first
     * runnable comparing 1000 with 1005, so only the second opens the screen.
     */
    private void requestLogin(final long delay) {
        loginOnFirstJump = false;
        // hack to prevent multiple launches
        token = System.currentTimeMillis();
        TroposphereActivity.handler.postDelayed(new Runnable() {
            private final long token = RALNOTORLoginController.this.token;

            @Override
            public void run() {
                if (loginRequired && token == RALNOTORLoginController.this.token) {
                    manager.handleUrl(loginUrl, true);
                }
            }
        }, delay);
    }

    @Override
    protected void handleResources() {
        // disable login request
        token = 0;

        // Must run before the templates render, because it may carry out the logout and it fixes
        // which template renderContent uses.
        setState(baseUrl);

        // Each template URL is resolved against baseUrl, and renderContent later reads the result
        // by the tag passed to addAsynchronousRequest.
        String loginTemplateURL = Utils.realUrl((String) Utils.getFromMap("login.template_url", resources), baseUrl);
        String successfulLogoutTemplateURL = Utils.realUrl((String) resources.search("successful_logout.template_url"), baseUrl);
        String navbarTemplateURL = Utils.realUrl((String) resources.search("navbar.template_url"), baseUrl);
        String registerTemplateUrl = Utils.realUrl((String) resources.search("register.template_url"), baseUrl);

        addAsynchronousRequest(loginTemplateURL, "login");
        addAsynchronousRequest(successfulLogoutTemplateURL, "successful_logout");
        addAsynchronousRequest(navbarTemplateURL, "navbar");
        addAsynchronousRequest(registerTemplateUrl, "register");

        // Starts the queued requests; resourcesDownloaded renders once they finish.
        downloadAdditionalResources();
    }

    @Override
    protected void createView() {
        view = (ModalLayout) TroposphereActivity.context.getLayoutInflater().inflate(R.layout.login, getParentView(), false);
        // Sized as a percentage of the screen: tablets 80% wide by 60% high, phones 90% by 90%.
        view.setPercentageHeight(Utils.isTablet() ? 60 : 90);
        view.setPercentageWidth(Utils.isTablet() ? 80 : 90);

        htmlView = (HtmlView) view.findViewById(R.id.html);
        // The indicator stays visible until the templates render or a task's onPostExecute hides
        // it.
        htmlView.setController(this).setHasIndicator(true).showIndicator();
        htmlView.setBackgroundColor(Color.WHITE);
        htmlView.disableZoom();

        navbarHtml = (HtmlView) view.findViewById(R.id.navbar);
        navbarHtml.setScrollEnabled(false).setController(this);
        navbarHtml.setBackgroundColor(Color.WHITE);
    }

    private void hideNavbar() {
        if (navbarHtml != null) {
            navbarHtml.setVisibility(View.GONE);
        }
    }

    private void showLogin() {
        // Clearing happens only on the UI thread, but renderContent runs either way and keeps the
        // current state.
        if (htmlView != null && Utils.isUiThread()) {
            htmlView.clearView();
            navbarHtml.clearView();
        }
        renderContent();
    }

    @Override
    public void processUrl(final String url) {
        Logger.log("processing: " + Utils.getFragmentWithoutParams(url), TAG);
        final String fragment = Utils.getFragmentWithoutParams(url);
        if (fragment != null) {
            // Shown for every fragment; a submitted login or registration hides it again in the
            // task's onPostExecute.
            htmlView.showIndicator();
            switch (fragment) {
                case "Cancel":
                    NotificationCenter.postNotification("general.cancel");
                    //break here is missing intentionally.
                case "Dismiss":
                    manager.getLayoutManager().clearModal();
                    break;
                case "Login":
                    // Without a json parameter this only re-renders the form; with one it starts a
                    // login unless one is already running or the user is logged in.
                    String json = Utils.decodeParamFromUrl(url, "json");
                    if (json == null) {
                        showLogin();
                    }
                    else {
                        if (loginTask == null && !isLoggedIn()) {
                            NotificationCenter.postNotification("general.submit");
                            loginTask = new LoginTask(new JSONObject(json), false);
                            loginTask.execute();
                        }
                    }
                    break;
                case "Register":
                    String registrationJSON = Utils.decodeParamFromUrl(url, "registration_json");
                    String loginJSON = Utils.decodeParamFromUrl(url, "login_json");

                    // Without registration data the register form is shown; with it RegisterTask
                    // runs and, on success, logs in with login_json.
                    if (registrationJSON == null) {
                        state = ControllerState.REGISTER;
                        renderContent();
                    }
                    else {
                        if (registerTask == null && !isLoggedIn()) {
                            registerTask = new RegisterTask(registrationJSON, loginJSON);
                            registerTask.execute();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            super.processUrl(url);
        }
    }

    /**
     * The left button always navigates back, and is_register lets the template tell the two forms
     * apart.
     */
    private String renderNavbar(String navbarTemplate, String title) {
        JSONObject ctx = new JSONObject(
                "title", title,
                "left_button", new JSONObject(
                        "label", Config.getString(getAddress("lang.label.cancel")),
                        "url", "http://troposphere/history/back"
                ),
                "is_register", state == ControllerState.REGISTER
        );

        return renderTemplate(navbarTemplate, ctx);
    }

    /**
     * Gives a thrown exception the same {"error":{"description":...}} shape that readData returns,
     * so the tasks handle both alike.
     */
    private JSONObject getError(Exception exception) {
        int responseCode = WebCache.getInstance().getErrorCode(exception);
        String error = getErrorTitle(responseCode);
        return new JSONObject("error", new JSONObject("description", error));
    }

    /**
     * POSTs the body as JSON with 30-second connect and read timeouts. Failures are returned as an
     * object with an "error" key instead of being thrown, and callers check for that key.
     */
    private JSONObject readData(String requestUrl, String body) {
        JSONObject json;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(requestUrl);
            connection = WebCache.openConnection(url);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes());

            int responseCode = connection.getResponseCode();
            // 200 and 201 count as success. Otherwise a JSON error body is wrapped under "error",
            // and a body that is not JSON is replaced by a description built from the status code.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                InputStream is = connection.getErrorStream();
                byte[] errorData = Utils.readDataFromStream(is);
                if (Utils.isLoggingEnabled()) {
                    Logger.log("ERROR STRING: " + new String(errorData), TAG);
                }
                try {
                    return new JSONObject("error", new JSONObject(errorData));
                } catch (Exception e) {
                    return new JSONObject("error", new JSONObject("description", getErrorTitle(responseCode)));
                }
            }

            InputStream is = connection.getInputStream();

            String contentEncoding = connection.getContentEncoding();
            if ("gzip".equalsIgnoreCase(contentEncoding)) {
                is = new GZIPInputStream(is);
            }

            byte[] data = Utils.readDataFromStream(is);
            json = new JSONObject();
            // An empty or unparseable success body gives an empty object, which the tasks treat as
            // success because it has no "error" key.
            if (data.length > 0) {
                try {
                    json = new JSONObject(data);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            int error = WebCache.getInstance().getErrorCode(e);
            return new JSONObject("error", new JSONObject("description", getErrorTitle(error)));
        } finally {
            // Runs on every path, including the early returns for error responses.
            if(connection != null) {
                connection.disconnect();
            }
        }
        return json;
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        renderContent();
    }

    private void renderContent() {
        // Works on local copies because cancelDownloadingResources can null the fields. Both views
        // must exist, and the templates for the current state must already be downloaded.
        HtmlView htmlView = this.htmlView;
        HtmlView navbarView = this.navbarHtml;

        if (htmlView != null && navbarView != null) {
            String content;
            String navbar;
            String contentUrl = baseLocation;
            switch (state) {
                case LOGIN:
                    AsynchronousController.AsyncState loginState = getAsyncState("login");
                    String loginTemplate = (String) loginState.value;
                    content = renderTemplate(loginTemplate, null);
                    // The login content takes its base URL from the template's response, while its
                    // navbar uses baseLocation; in REGISTER both use the downloaded responses.
                    contentUrl = loginState.response.getURL();

                    loginState = getAsyncState("navbar");
                    navbar = renderNavbar((String) loginState.value, Config.getString(getAddress("lang.label.log_in")));
                    navbarView.loadDataWithBaseUrl(baseLocation, navbar);
                    break;

                case REGISTER:
                    AsynchronousController.AsyncState registerState = getAsyncState("register");
                    String registerTemplate = (String) registerState.value;
                    content = renderTemplate(registerTemplate, null);
                    contentUrl = registerState.response.getURL();

                    registerState = getAsyncState("navbar");
                    navbar = renderNavbar((String) registerState.value, Config.getString(getAddress("lang.label.register")));
                    navbarView.loadDataWithBaseUrl(registerState.response.getURL(), navbar);
                    break;

                case LOGOUT:
                    // Logout shows content at baseLocation and loads no navbar, since setState has
                    // already hidden it.
                    String logoutSuccessfulTemplate = (String) getAsyncState("successful_logout").value;
                    content = renderTemplate(logoutSuccessfulTemplate, null);
                    break;

                default:
                    content = "";
                    break;
            }
            htmlView.loadDataWithBaseUrl(contentUrl, content);
        }
    }

    @NotificationMethod(messages = {"general.login", "general.login_error", "general.registration_error"})
    public void handleAppMessage(NotificationCenter.AppMessage appMessage) {
        final HtmlView view = htmlView;
        if (view != null) {
            String javascript = "javascript:handleAppMessage('%s'%s)";

            if (appMessage.extra == null) {
                javascript = String.format(javascript, appMessage.name, "");
            } else {
                String params = String.format(",%s", appMessage.extra.toString());
                javascript = String.format(javascript, appMessage.name, params);
            }

            final String jsCommand = javascript;
            // Posted to the UI thread, so loadUrl runs there whichever thread posted the
            // notification.
            TroposphereActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(jsCommand);
                }
            });
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Closing the modal while logged out with login required: after a logout the prompt
        // returns in 500 ms, otherwise the activity finishes.
        if (view != null && !Environment.getInstance().optBoolean("is_logged_in") && loginRequired) {
            boolean isLogout = state == ControllerState.LOGOUT;

            if (isLogout) {
                requestLogin(500);
            } else {
                TroposphereActivity.getActivity().finish();
            }
        }
        // The view references are dropped so later task callbacks find htmlView null and skip
        // touching it.
        destroyView(view);
        view = null;
        navbarHtml = null;
        htmlView = null;
    }

    /**
     * A null email or password passed to putString removes that key, which is how logout and login
     * wipe the stored password.
     */
    private void saveParams(boolean loggedIn, String email, String password) {
        prefs().edit()
                .putBoolean(IS_LOGGED_IN, loggedIn)
                .putString(EMAIL, email)
                .putString(PASSWORD, password)
                .apply();
    }

    public SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads Environment, not preferences; refreshLoginData keeps the two in step after every
     * change.
     */
    private static boolean isLoggedIn() {
        return Environment.getInstance().optBoolean("is_logged_in");
    }

    private enum ControllerState {
        LOGIN,
        REGISTER,
        LOGOUT
    }

    private final class RegisterTask extends AsyncTask<Void, Void, JSONObject> {
        private String json;
        private String loginJson;

        public RegisterTask(String json, String loginJson) {
            this.json = json;
            this.loginJson = loginJson;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // readData already turns failures into error objects, and this catch covers
                // anything it lets through.
                return readData(registrationWs, json);
            } catch (Exception e) {
                return getError(e);
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            Logger.logf(TAG, "register response %s", response);
            if (response != null) {
                // On success the indicator stays up, because the follow-up login hides it; the
                // registration flag makes that login post haymarket.registration.
                if (!response.containsKey("error")) {
                    Logger.logf(TAG, "starting login");
                    NotificationCenter.postNotification("general.registration");
                    loginTask = new LoginTask(new JSONObject(loginJson), false);
                    loginTask.registration = true;
                    loginTask.execute();
                    registerTask = null;
                    return;
                }
                // The description may be null if the error body lacks one, and it is still posted
                // for the page to show.
                String error = (String) response.search("error.description");
                NotificationCenter.postNotification("general.registration_error", "error", error);
            }

            if (htmlView != null)
                htmlView.hideIndicator();

            registerTask = null;
        }
    }

    private final class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        private JSONObject json;
        /**
         * Silent logins (the automatic one from onAppLaunch) update preferences and Environment
         * but post no notifications.
         */
        private boolean silent;
        private boolean registration;

        public LoginTask(JSONObject json, boolean silent) {
            this.json = json;
            this.silent = silent;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                return readData(loginWs, json.toString());
            } catch (Exception e) {
                return getError(e);
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            Logger.logf(TAG, "login response %s", response);
            if (response != null) {
                try {
                    if (!response.containsKey("error")) {
                        // Saves only the email and clears the stored password.
                        saveParams(true, json.optString(EMAIL), null);
                        refreshLoginData();

                        // user_data and the response's id are persisted under the PREFERENCES path
                        // only when user_data is present; the id is also sent to DeviceDataManager
                        // when non-null.
                        JSONObject userData = response.optJSONObject("user_data");
                        if (userData != null) {
                            Object id = response.get("id");
                            JSONObject persisted = Utils.createDictFromPath(PREFERENCES, new JSONObject("user_data", userData, "user_id", id));
                            Environment.getInstance().persist(persisted.toString());

                            if (id != null) {
                                DeviceDataManager.getInstance().send(new JSONObject("user_id", id));
                            }
                        }

                        // Posting general.login reaches the page through handleAppMessage with the
                        // email and the product.fields from the request.
                        if (!silent) {
                            NotificationCenter.postNotification("general.login",
                                    "user_email", json.optString(EMAIL),
                                    "login_fields", json.search("product.fields"));
                            NotificationCenter.postNotification(registration ? "haymarket.registration" : "haymarket.login");
                            hideNavbar();
                            NotificationCenter.postNotification("background_update.begin");
                        }
                    } else {
                        if (!silent) {
                            String error = (String) response.search("error.description");
                            NotificationCenter.postNotification("general.login_error", "error", error);
                        }
                    }
                } finally {
                    // The finally block hides the indicator and releases loginTask even if
                    // handling the response throws.
                    if (htmlView != null) {
                        htmlView.hideIndicator();
                    }
                    loginTask = null;
                }
                return;
            }

            // A null response takes the same cleanup without any notification.
            if (htmlView != null) {
                htmlView.hideIndicator();
            }
            loginTask = null;
        }
    }
}
