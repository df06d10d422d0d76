/*
 * Reminds the user, through a modal HTML page, that an active subscription is about to end. The
 * subscription and its end time are kept in private shared preferences and replaced whenever a
 * "subscription.changed" message arrives. On a jump it does not handle, the controller counts the
 * days left, selects a configured threshold and, depending on that threshold's mode, opens the
 * threshold's reminder URL. When that reminder is handled here, the template is downloaded, filled
 * with subscription data and shown, and the show time is recorded for the "once" and "once_a_day"
 * modes.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class SubscriptionReminderController extends AsynchronousController<ModalLayout> {
    private static final String PREFERENCES = "subscription_reminder";
    private static final String LAST_SHOW_DATE = "last_show_date";
    private static final String ENDS_AT_KEY = "ends_at";
    private static final String LAST_SUB_KEY = "last_subscription";
    private static final String LAST_THRESHOLD_DAYS = "last_threshold_days";
    
    /**
     * Thresholds from config, each with "days", "mode" and "reminder_url". checkThresholds expects
     * them in descending order of days.
     */
    private JSONArray thresholds;
    private HtmlView htmlView;
    /**
     * Subscription end time in epoch milliseconds. -1 means no active subscription.
     */
    private long endsAt = -1;
    private JSONObject lastSubscription;
    /**
     * Set by launch messages and cleared when a reminder is shown. This is what lets the
     * "on_every_launch" mode fire once per launch.
     */
    private boolean appLaunched;
    
    public SubscriptionReminderController(NavigationManager manager) {
        super(manager, "application/x-subscription-remind+json");
    }
    
    @Override
    protected void init() throws Exception {
        thresholds = Config.getArray(getAddress("thresholds"));
        NotificationCenter.addObserver(this, "subscription.changed", "onSubscriptionChanged");
        
        SharedPreferences prefs = prefs();
        // The stored end time and subscription are restored from preferences, so reminders work
        // before any "subscription.changed" message arrives in this session.
        endsAt = prefs.getLong(ENDS_AT_KEY, -1);
        lastSubscription = getSavedtSubscription();
        
        NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunch");
        NotificationCenter.addObserver(this, "app.launch", "onAppLaunch");
    }

    @Override
    protected void createView() {
        view = (ModalLayout)TroposphereActivity.context.getLayoutInflater().inflate(R.layout.login, getParentView(), false);
        
        // The modal covers 60% of the screen on tablets and 80% elsewhere.
        view.setPercentageHeight(Utils.isTablet() ? 60 : 80);
        view.setPercentageWidth(Utils.isTablet() ? 60 : 80);
        
        htmlView = (HtmlView)view.findViewById(R.id.html);
        htmlView.setController(this)
                .setHasIndicator(true)
                .showIndicator()
                .setBackgroundColor(Color.WHITE);
        
        view.findViewById(R.id.navbar).setVisibility(View.GONE);
        
        manager.getLayoutManager().setModal(view, this);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        boolean result = true;
        super.handleJump(response);

        if (checkLink(response)) {
            // Only jumps that pass checkLink load a reminder. The template URL is resolved against
            // the response URL and the download is queued under the name "template".
            String url = Utils.realUrl(resources.getString("template_url"), response.getURL());
            addAsynchronousRequest(url, "template", null);
            downloadAdditionalResources();
            
            // The show time is recorded when the download starts, not when the page finishes
            // rendering.
            saveLastShowDate();
            
        } else {
            boolean isActive = lastSubscription != null && lastSubscription.optBoolean("is_active");
            
            // For all other jumps the controller only checks thresholds, and only for an active
            // subscription on a transition that is not a modal one. false then reports that the
            // jump is not handled here.
            if (isActive && !LayoutManager.isTransitionModal(response.state)) {
                checkThresholds();
            }
            
            result = false;
        }
        
        return result;
    }
    
    
    private void checkThresholds() {
        if (endsAt <= 0) {
            return;
        }
        
        // Integer division truncates, so the count rounds up: 1.5 days left gives 1 + 1 = 2, and
        // any time under one day gives 1.
        int daysRemaining = (int)((endsAt - System.currentTimeMillis()) / 86400000L) + 1;
        
        Logger.log("Days remaining: " + daysRemaining, "auto_sub");
        
        JSONObject selection = null;
        
        for (int i = 0; i < thresholds.size(); i++) {
            JSONObject threshold = thresholds.getJSONObject(i);
            
            // The loop stops at the first threshold below the remaining days. With days [30, 7, 1]
            // and 5 days left, 30 and 7 pass and 1 stops the loop, so 7 is selected. With more
            // than 30 days left, nothing is selected.
            if (daysRemaining > threshold.getInt("days")) {
                break;
            }
            
            selection = threshold;
        }
        
        if (selection == null) {
            return;
        }
        
        // Runs before the mode check, so reaching a new threshold clears the last show date first.
        syncThreshold(selection);
        
        boolean showReminder = false;
        
        String mode = selection.getString("mode");
        // A mode outside these three never shows a reminder.
        switch (mode) {
        case "on_every_launch":
            showReminder = appLaunched;
            break;
            
        case "once_a_day":
            showReminder = canShowToday();
            break;
            
        case "once":
            showReminder = canShowOnce();
            break;
        }
        
        if (showReminder) {
            String url = selection.getString("reminder_url");
            // The reminder opens through the navigation manager, and its jump comes back through
            // handleJump.
            manager.handleUrl(url, true);
        }
    }

    private void syncThreshold(JSONObject selection) {
        int days = selection.getInt("days");
        int lastThresholdDays = prefs().getInt(LAST_THRESHOLD_DAYS, -1);
        
        if (days != lastThresholdDays) {
            // Forgetting the last show date lets a "once" reminder appear again for each new
            // threshold.
            prefs().edit().remove(LAST_SHOW_DATE).apply();
            prefs().edit().putInt(LAST_THRESHOLD_DAYS, days).apply();            
        }
    }

    private void saveLastShowDate() {
        prefs().edit().putLong(LAST_SHOW_DATE, System.currentTimeMillis()).apply();
        appLaunched = false;
    }

    private boolean canShowOnce() {
        return prefs().getLong(LAST_SHOW_DATE, -1) < 0;
    }

    /**
     * Compares the day of the month and the month of the last show with now. If both match, the
     * reminder was already shown today. A missing date allows showing.
     */
    private boolean canShowToday() {
        boolean result = true;
        
        long timestamp = prefs().getLong(LAST_SHOW_DATE, -1);
        if (timestamp > 0) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            int prevDate = calendar.get(Calendar.DATE);
            int prevMonth = calendar.get(Calendar.MONTH);
            
            calendar.setTimeInMillis(System.currentTimeMillis());
            int currentDate = calendar.get(Calendar.DATE);
            int currentMonth = calendar.get(Calendar.MONTH);
            
            if (prevDate == currentDate && prevMonth == currentMonth) {
                result = false;
            }
        }
        
        return result;
    }
    
    private JSONObject getSavedtSubscription() {
        JSONObject result = null;
        
        String _subscription = prefs().getString(LAST_SUB_KEY, null);
        
        if (_subscription != null) {
            result = new JSONObject(_subscription);
        }
        
        return result;
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        
        HtmlView htmlView = this.htmlView;
        
        AsynchronousController.AsyncState state = getAsyncState("template");
        
        if (htmlView != null && state != null) {
            String template = (String)state.value;
            
            long remainingDays = 0;
            
            // Remaining days are computed from end_date in the same rounded-up way as
            // checkThresholds, and stay 0 for an inactive subscription.
            if (lastSubscription.optBoolean("is_active")) {
                long endDate = lastSubscription.getLong("end_date");
                remainingDays = (endDate - System.currentTimeMillis()) / 86400000L + 1;
            }
            
            // The template receives the subscription, the day count and is_plural, which is true
            // only for more than one day.
            JSONObject context = new JSONObject(
                    "releated_subscription", lastSubscription,
                    "remaining_days", Long.valueOf(remainingDays),
                    "is_plural", Boolean.valueOf(remainingDays > 1));
            
            String html = renderTemplate(template, context);
            
            // The rendered HTML is loaded with the template's own URL as the base, so its relative
            // links resolve against it.
            htmlView.loadDataWithBaseUrl(state.response.getURL(), html);
        }
    }
    
    public void onSubscriptionChanged(NotificationCenter.AppMessage appMessage) {
        // All stored keys are wiped, including the last show date and the last threshold, so
        // reminders start over for the new subscription.
        prefs().edit().clear().apply();
        JSONObject subscription = (JSONObject)appMessage.extra.get("subscription");
        lastSubscription = subscription; 
        boolean isActive = subscription.optBoolean("is_active");
        
        endsAt = -1;
        if (isActive) {
            // Only an active subscription keeps its end_date. A missing end_date stays -1, which
            // checkThresholds skips.
            endsAt = subscription.optLong("end_date", -1);
        }
        
        prefs().edit()
                .putLong(ENDS_AT_KEY, endsAt)
                .putString(LAST_SUB_KEY, subscription.toString())
                .commit();
    }
    
    public SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
    
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        
        view = null;
        htmlView = null;
        resources = null;
    }
    
    @Override
    public void processUrl(String url) {
        String anchor = Utils.getFragment(url);
        
        // A link whose fragment starts with "Cancel" closes the modal. Any other URL goes to the
        // base class.
        if (anchor != null && anchor.startsWith("Cancel")) {
            manager.getLayoutManager().removeModal();
        } else {
            super.processUrl(url);
        }
    }
    
    public void onAppLaunch() {
        // Bound to launch messages in init, so it runs on every launch and every return from the
        // background.
        appLaunched = true;
    }
}
