/*
 * Builds an account screen from four HtmlViews (navbar or header, menu, and main content), each
 * filled by rendering a downloaded template against a context map. handleResources picks
 * exam-history or settings mode, then refresh queues asynchronous template and data requests.
 * resourceDownloaded renders the navbar, menu and header as each one arrives, and
 * resourcesDownloaded renders the main page once every request is done. In exam-history mode, user
 * data fetched under the "context" key is grouped by year with credit totals, and the credit
 * providers seen are merged into a list persisted in the Environment. Links clicked in the
 * rendered pages come back through processUrl, which switches mode, posts login notifications or
 * shows a confirmation dialog.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController.AsyncState;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.MyCmeUtils;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@TroposphereController
public class HaymarketAccountController extends BaseController<IndicatorContainer> {
    /**
     * The two values content_mode can take; refresh uses it to decide which main page to request,
     * and renderMenu uses it to choose its template flag.
     */
    public final static int EXAM_HISTORY = 1;
    public final static int ACCOUNT_SETTINGS = 2;
    private HtmlView header;
    private HtmlView menu;
    private HtmlView navbar;
    private HtmlView main;
    private int content_mode;
    /**
     * Age limit in seconds for flagging the newest exam as new, read from config in init. With the
     * default of 0, only an exam dated in the future passes the check in findNewExam.
     */
    private int new_course_time_limit;

    public HaymarketAccountController(NavigationManager navManager) {
        super(navManager, "application/x-haymarket-account+json");
    }

    public void init() throws Exception {
        content_mode = EXAM_HISTORY;
        new_course_time_limit = Config.opt(getAddress("new_course_time_limit"), 0);
        // Binding is what connects the @NotificationMethod handlers below (refresh and onLogout)
        // to their messages.
        NotificationCenter.bind(this);
    }

    protected void createView() {
        // Only main shows a loading indicator; the navbar, menu and header are fixed strips with
        // scrolling turned off.
        view = (IndicatorContainer)TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.mycme_account, getParentView(), false);
        navbar = (HtmlView)view.findViewById(R.id.navbar);
        navbar.setController(this);
        navbar.setScrollEnabled(false);
        menu = (HtmlView)view.findViewById(R.id.menu);
        menu.setController(this);
        menu.setScrollEnabled(false);
        main = (HtmlView)view.findViewById(R.id.html);
        main.setController(this);
        main.setHasIndicator(true);
        main.disableZoom();
        main.setLayerType(View.LAYER_TYPE_NONE);
        header = (HtmlView)view.findViewById(R.id.header);
        header.setController(this);
        header.setHasIndicator(false);
        header.setScrollEnabled(false);
    }

    protected void handleResources() {
        // Settings mode is chosen when the URL asks for it, or when there is no exam_history
        // configuration to render.
        content_mode = EXAM_HISTORY;
        if (baseUrl.contains("#AccountSettings") ||
                baseUrl.contains("#AccountSettingsJump") ||
                resources.get("exam_history") == null) content_mode = ACCOUNT_SETTINGS;

        refresh();
    }

    @NotificationMethod(messages = {"haymarket.login", "haymarket.registration", "haymarket.reload_account_data"})
    public void refresh() {
        refresh(false);
    }

    /**
     * Returns at once after cancelDownloadingResources has nulled main. The super call cancels
     * pending requests without tearing down the view, unlike this class's own override. Each call
     * queues a fresh set of requests keyed "navbar"/"header", "menu", "context" and "main".
     */
    public void refresh(boolean clear) {
        if (main == null) return;
        if (clear) main.clearView();
        main.showIndicator();
        super.cancelDownloadingResources();
        if (view == null) return;

        int navbarHeight = 0;
        boolean hasNavbar = false;
        boolean hasHeader = false;
        int headerHeight = 0;

        // A navbar configuration takes precedence: the header is requested only when there is no
        // navbar, so at most one of the two is ever shown.
        if (resources.opt("navbar") != null) {
            String navbar_height = resources.searchString("navbar.height");
            navbarHeight = Utils.dpxString2px(navbar_height);
            String templateUrl = resources.searchString("navbar.template_url");
            templateUrl = Utils.realUrl(templateUrl, baseLocation);
            JSONObject data = resources.searchJSONObject("navbar.data");
            addAsynchronousRequest(templateUrl, "navbar", data);
            hasNavbar = true;
        } else {
            JSONObject headerObj = resources.optJSONObject("header");
            if (headerObj != null) hasHeader = true;

            if (hasHeader) {
                String header_height = resources.searchString("header.height");
                headerHeight = Utils.dpxString2px(header_height);
                String templateUrl = resources.searchString("header.template_url");
                templateUrl = Utils.realUrl(templateUrl, baseLocation);
                JSONObject data = resources.searchJSONObject("header.data");
                addAsynchronousRequest(templateUrl, "header", data);
            }
        }

        boolean hasMenu = false;
        if (resources.opt("menu") != null) {
            hasMenu = true;
            String templateUrl = resources.searchString("menu.template_url");
            templateUrl = Utils.realUrl(templateUrl, baseLocation);
            addAsynchronousRequest(templateUrl, "menu", null);
        }

        String url = null;
        String user_id = Utils.getUserId();

        // A signed-out user gets the login prompt template and no data request, whatever the mode.
        if (user_id == null) {
            url = resources.searchString("login_prompt.template_url");
        } else if (content_mode == EXAM_HISTORY) {
            // The data URL is a template filled with user_id, and its response is stored under
            // "context" for renderContent. If exam_history has no data_url, url stays null and no
            // main page is requested.
            String dataUrl = resources.searchString("exam_history.data_url");
            if (dataUrl != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("user_id", user_id);
                dataUrl = renderTemplate(dataUrl, params);
                addAsynchronousRequest(dataUrl, "context", null);
                url = resources.searchString("exam_history.template_url");
            }
        } else if (content_mode == ACCOUNT_SETTINGS) {

            // The settings page URL is also a template filled with the current user_id.
            url = resources.searchString("account_settings.page");
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", user_id);
            url = renderTemplate(url, params);
        }

        if (url != null) {
            url = Utils.realUrl(url, baseLocation);
            addAsynchronousRequest(url, "main", null);
        }

        downloadAdditionalResources();

        // Sizing runs after the requests are queued and only touches views. The navbar takes its
        // configured height and hides the header; otherwise the navbar is hidden and the header is
        // either sized or hidden.
        if (hasNavbar) {
            ViewGroup.LayoutParams layoutParams = navbar.getLayoutParams();
            layoutParams.height = navbarHeight;
            navbar.setLayoutParams(layoutParams);
            header.setVisibility(View.GONE);
        } else {
            navbar.setVisibility(View.GONE);
            if (hasHeader) {
                header.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
                layoutParams.height = headerHeight;
                header.setLayoutParams(layoutParams);
            } else {
                header.setVisibility(View.GONE);
            }
        }

        if (!hasMenu) {
            menu.setVisibility(View.GONE);
        }
    }

    @Override
    synchronized protected void resourceDownloaded(CacheResponse res) {
        super.resourceDownloaded(res);
        AsyncState state = getAsyncState("navbar");
        if (state != null && state.response == res) {
            renderNavbar(state);
        } else {
            state = getAsyncState("menu");
            if (state != null && state.response == res) {
                renderMenu(state);
            } else {
                state = getAsyncState("header");
                if (state != null && state.response == res) {
                    renderHeader(state);
                }
            }
        }
    }

    private void renderHeader(AsyncState state) {
        // context is state.params itself, not a copy. Everything merged in here stays on that map
        // for later renders. A header without data gets an empty map.
        if (state.params == null) state.params = new HashMap<>();
        HashMap<String, Object> context = state.params;
        context.putAll(resources);

        // This button follows the Environment's is_logged_in flag. The remove matters because the
        // same map is reused across renders, so a button added while signed in would otherwise
        // survive a logout.
        if (Environment.getInstance().optBoolean("is_logged_in", false)) {
            JSONObject rightButton = new JSONObject(
                    "url", resources.get("logout_url"),
                    "label", Config.getString(getAddress("lang.label.log_out"))
            );
            context.put("right_button", rightButton);
        } else {
            context.remove("right_button");
        }

        String html = renderTemplate((String) state.value, context);
        // Relative links in the header resolve against the header template's own URL, not
        // baseLocation.
        header.loadDataWithBaseUrl(state.response.getURL(), html);
    }

    /**
     * The main page is rendered only here, after every queued download has finished, because it
     * needs the "context" data as well as its template.
     */
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        AsyncState state = getAsyncState("main");
        renderContent(state);
    }

    private void renderNavbar(AsyncState state) {
        // The navbar data is copied into a new JSONObject, so the button added below never sticks
        // to state.params. Without data, the context holds just the localized "my account" title.
        HashMap<String, Object> context = state.params;

        if (context == null) {
            String title = Config.getString(getAddress("lang.label.my_account"));
            context = new JSONObject("title", title);
        } else {
            context = new JSONObject(context);
        }

        // A right_button supplied in the navbar data is kept as is. Otherwise the logout button
        // depends on Utils.getUserId(false), not on the Environment flag the header uses.
        if (!context.containsKey("right_button")) {
            if (Utils.getUserId(false) != null) {
                HashMap<String, Object> rightButton = new JSONObject(
                        "url", resources.get("logout_url"),
                        "label", Config.getString(getAddress("lang.label.log_out"))
                );
                context.put("right_button", rightButton);
            } else {
                context.remove("right_button");
            }
        }

        String html = renderTemplate((String) state.value, context);
        navbar.loadDataWithBaseUrl(baseLocation, html);
    }

    private void renderMenu(AsyncState state) {
        // Exactly one of the two flags is set, matching the current content_mode.
        JSONObject context = new JSONObject();
        if (content_mode == ACCOUNT_SETTINGS) {
            context.put("is_account_settings", true);
        } else {
            context.put("is_exam_history", true);
        }

        String html = renderTemplate((String) state.value, context);
        menu.loadDataWithBaseUrl(baseLocation, html);
    }

    /**
     * A null state means no main request was queued, for example exam history without a data_url,
     * and nothing is rendered. findNewExam must run before build_context, because build_context
     * copies each exam and the copies carry the IsNew flag.
     */
    private void renderContent(AsyncState state) {

        if (state != null) {
            HashMap<String, Object> context = null;
            AsyncState stateContext = getAsyncState("context");

            if (stateContext != null) {
                NotificationCenter.postNotification("haymarket.exam_history_traffic", "traffic_action", "Exam History | View");
                JSONObject user_data = (JSONObject) stateContext.value;
                findNewExam(user_data);
                context = build_context(user_data);
                JSONArray exam_history = user_data.optJSONArray("ExamHistory");
                JSONObject my_progress = MyCmeUtils.getMyCmeGoalProgress(exam_history);
                context.put("MyProgress", my_progress);
            }

            if (context == null) context = new JSONObject();
            // Resources are merged last, so a resource key overrides a context key of the same
            // name.
            context.putAll(resources);
            String html = renderTemplate((String) state.value, context);
            main.loadDataWithBaseUrl(state.response.getURL(), html);
        }
    }

    // Marks the most recent exam as new if it was taken within new_course_time_limit seconds.
    private void findNewExam(JSONObject userData) {
        JSONArray examHistory = userData.optJSONArray("ExamHistory");

        if (examHistory != null) {
            // ExamDate is read as epoch seconds in an int. The strict comparison keeps the first
            // exam when several share the latest date.
            int maxExamDate = Integer.MIN_VALUE;
            JSONObject maxExam = null;

            for (JSONObject exam : examHistory.toJSONList()) {
                int  examDate = (int) exam.get("ExamDate");

                if (examDate > maxExamDate) {
                    maxExam = exam;
                    maxExamDate = examDate;
                }
            }

            if (maxExam != null) {
                // Example: with a limit of 86400 and the latest exam 3600 seconds ago, diff is
                // 3600, which is below 86400, so that exam gets IsNew.
                int diff = (int)(System.currentTimeMillis() / 1000) - maxExamDate;
                if (diff < new_course_time_limit) {
                    maxExam.put("IsNew", true);
                }
            }
        }
    }

    @Override
    public void processUrl(String href) {
        String fragment = Utils.getFragmentWithoutParams(href);
        // Mode switches return without delegating. Register, Login and Logout post their
        // notification, which the sign-in controller answers, and return too.
        if (fragment != null)
        switch (fragment) {
            case "ExamHistory": {
                content_mode = EXAM_HISTORY;
                refresh(true);
                return;
            }
            case "AccountSettings": {
                content_mode = ACCOUNT_SETTINGS;
                refresh(true);
                return;
            }
            case "Register": {
                NotificationCenter.postNotification("my_account.register");
                return;
            }
            case "Login": {
                NotificationCenter.postNotification("my_account.login");
                return;
            }
            case "Logout": {
                NotificationCenter.postNotification("my_account.logout");
                return;
            }
            case "SuccessfulAccountUpdate": {
                NotificationCenter.postNotification("haymarket.account_update");

                // The account-update notification is posted before the dialog is shown; only
                // pressing OK reloads the page, with a cleared view.
                AlertDialog alertDialog = new AlertDialog.Builder(TroposphereActivity.context)
                        .setPositiveButton(Config.getString(getAddress("lang.label.ok")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                refresh(true);
                            }
                        }).create();
                alertDialog.setMessage(Config.getString(getAddress("lang.text.account_updated_successfully")));
                alertDialog.show();
                return;
            }
        }

        // Fragments not handled above, and hrefs without a fragment, fall through to the base
        // controller.
        super.processUrl(href);
    }

    /**
     * With no exams, returns a single ExamHistory object with zero totals. Otherwise it sorts the
     * caller's list in place, newest first, and returns ExamHistory as one group per GMT year
     * holding Title, TotalCourses, TotalCredits, CreditTypes and Exams. Example: two exams in one
     * year worth 1.5 and 2 credits of type X give TotalCourses 2, TotalCredits 3.5 and CreditTypes
     * [{X, 3.5}].
     */
    private static HashMap<String, Object> build_context(HashMap<String, Object> userData) {
        HashMap<String, Object> result;
        ArrayList<JSONObject> exam_history = (ArrayList<JSONObject>) userData.get("ExamHistory");

        if (exam_history == null || exam_history.isEmpty()) {
            HashMap<String, Object> default_history = new HashMap<>();
            default_history.put("TotalCredits", 0);
            default_history.put("TotalCourses", 0);
            default_history.put("Exams", null);
            result = new HashMap<>(1);
            result.put("ExamHistory", default_history);
        } else {
            JSONArray context = new JSONArray();
            JSONObject credits_by_type = new JSONObject();
            JSONObject exams_by_year = null;
            Collections.sort(exam_history, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    int lExamDate = lhs.getInt("ExamDate");
                    int rExamDate = rhs.getInt("ExamDate");
                    // Descending order by ExamDate, so exams of the same year sit next to each
                    // other and each year becomes exactly one group.
                    return rExamDate - lExamDate;
                }
            });
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
            // Dates and years are computed in GMT, so the formatted date and the year grouping
            // agree on exams near midnight.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Environment env = Environment.getInstance();
            // Provider names start from the persisted list; the TreeSet drops duplicates and keeps
            // them sorted before they are written back below.
            JSONArray providersArray = env.search("persist.mycme_bank_providers", new JSONArray());
            SortedSet<String> providers = new TreeSet<>();
            for(int i = 0; i < providersArray.size(); i++) {
                providers.add(providersArray.getString(i));
            }

            for (JSONObject item : exam_history) {
                JSONObject credit = (JSONObject) item.get("Credit");
                Date date = new Date(item.getInt("ExamDate") * 1000L);
                GregorianCalendar examDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                examDate.setTime(date);
                int examYear = examDate.get(Calendar.YEAR);

                // Title holds the year as an int, so a new group starts whenever the current
                // exam's year differs from the last group's.
                if (context.isEmpty() || ((int)(context.getJSONObject(context.size() - 1).get("Title"))) != examYear) {
                    // Before opening a new year, the credits collected for the previous year are
                    // flushed into that year's CreditTypes.
                    if (credits_by_type.size() > 0 && exams_by_year != null)
                        exams_by_year.put("CreditTypes", build_credit_types(credits_by_type));
                    credits_by_type = new JSONObject();
                    exams_by_year = new JSONObject();
                    exams_by_year.put("Title", examYear);
                    exams_by_year.put("TotalCredits", 0);
                    exams_by_year.put("TotalCourses", 0);
                    exams_by_year.put("CreditTypes", null);
                    exams_by_year.put("Exams", new JSONArray());

                    context.add(exams_by_year);
                }

                if (exams_by_year != null)
                    exams_by_year.put("TotalCourses", exams_by_year.optInt("TotalCourses") + 1);

                if (credit != null && exams_by_year != null) {
                    String provider = credit.optString("Name");
                    if(!TextUtils.isEmpty(provider)) {
                        providers.add(provider);
                    }
                    Number credits = (Number)credit.get("Credits");
                    String credit_type = (String)credit.get("CreditType");
                    if(exams_by_year != null) {
                        // TotalCredits starts as the integer 0 and becomes a double after the
                        // first credit is added.
                        exams_by_year.put("TotalCredits", ((Number)exams_by_year.get("TotalCredits")).doubleValue() + credits.doubleValue());
                    }

                    if (credits_by_type.get(credit_type) == null) {
                        credits_by_type.put(credit_type, 0.0);
                    }

                    double creditValue = ((Number) credits_by_type.get(credit_type)).doubleValue() + credits.doubleValue();
                    credits_by_type.put(credit_type, creditValue);
                }
                JSONObject exam = new JSONObject(item);
                exam.put("ExamDateFormatted", format.format(date));
                // External exams are identified by ExternalExamId; all others by ActivityId.
                exam.put("Id", item.optBoolean("IsExternalExam") ? item.get("ExternalExamId") : item.get("ActivityId"));

                JSONObject certificate = item.optJSONObject("Certificate");

                // Without a certificate, the exam shows no certificate URL and counts as not
                // claimed.
                if (certificate == null) {
                    exam.put("CertificateURL", null);
                    exam.put("IsCreditClaimed", false);
                } else {
                    exam.put("CertificateURL", certificate.get("CertificateURL"));
                    exam.put("IsCreditClaimed", certificate.get("IsCreditClaimed"));
                }
                if (exams_by_year != null) {
                    ((JSONArray) exams_by_year.get("Exams")).add(exam);
                }
            }

            // The last year has no later boundary to flush it, so its credit types are written
            // here.
            if (credits_by_type.size() > 0)
                context.getJSONObject(context.size() - 1).put("CreditTypes", build_credit_types(credits_by_type));

            result = new JSONObject();
            result.put("ExamHistory", context);
            // The persisted array is cleared and refilled with the merged, sorted provider names.
            providersArray.clear();
            providersArray.addAll(providers);
            env.persist(new JSONObject(
                    "mycme_bank_providers", providersArray).toString());
        }

        return result;
    }

    /**
     * Turns a map of credit type to total into a list of {CreditType, Credits} entries, in the
     * map's key order.
     */
    private static JSONArray build_credit_types(JSONObject items) {
        JSONArray credit_types = new JSONArray();
        for (String credit_type : items.keySet()) {
            JSONObject item = new JSONObject();
            item.put("CreditType", credit_type);
            item.put("Credits", items.get(credit_type));
            credit_types.add(item);
        }

        return credit_types;
    }

    /**
     * Tears down the view and drops the views and resources. refresh checks main for null and
     * returns, so later notifications do nothing.
     */
    synchronized public void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        destroyView(view);
        view = null;
        main = null;
        menu = null;
        navbar = null;
        resources = null;
    }

    @NotificationMethod(messages = {"haymarket.logout"})
    public void onLogout() {
        // Clears the persisted provider list before reloading, so the next user's history starts
        // from an empty list.
        Environment.getInstance().persist(new JSONObject(
                "mycme_bank_providers", new JSONArray()).toString());
        refresh(true);
    }
}
