/*
 * Checks the user's subscription with a web service and reports it to SubscriptionManager as an
 * external store. init registers the store, subscribes checkSubs to the app-return, login and
 * logout notifications, and runs it once. checkSubs builds the service URL from configuration, and
 * its callback turns the JSON answer into an active or inactive subscription record.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SubscriptionManager;
import com.ralnotor.troposphere.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.telvono.JSONObject;

public class AGSStoreController extends Controller {

    public AGSStoreController(NavigationManager navigationManager) {

        super(navigationManager);
    }

    protected void init() throws NoSuchMethodException {

        SubscriptionManager.getInstance().addStore(this);
        NotificationCenter.addObserver(this, "app.launch_from_background", "checkSubs");
        NotificationCenter.addObserver(this, "ags.login", "checkSubs");
        NotificationCenter.addObserver(this, "ags.logout", "checkSubs");
        this.checkSubs();
    }

    @Override
    public boolean handleJump(CacheResponse response) {

        super.handleJump(response);
        // Always declines the jump, after the base class has processed the response.
        return false;
    }

    public void checkSubs() {

        String wsUrlPath = getAddress("subscriptions_ws");
        String wsUrl = Config.getURL(wsUrlPath);
        // The configured URL is rendered as a template with no context.
        String url = renderTemplate(wsUrl, null);

        WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter(){

            public void requestFinished(CacheResponse response) {
                // A status other than 200 leaves the subscription untouched.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject json = response.getResources();
                        String productId = Config.getString(getAddress("ags_product_id"));
                        // For product id P, the subscription is read from the path
                        // response.subscriptions.P in the answer.
                        JSONObject subscription = (JSONObject) Utils.getFromMap(String.format("response.subscriptions.%s", productId), json);
                        if (subscription != null) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                            // -1 marks a date that the answer left empty or absent; present dates
                            // are parsed as year-month-day into epoch milliseconds.
                            long startDate = -1, endDate = -1;
                            String dateString = subscription.optString("start_date", null);
                            if (!TextUtils.isEmpty(dateString)) {
                                startDate = simpleDateFormat.parse(dateString).getTime();
                            }
                            dateString = subscription.optString("end_date", null);
                            if (!TextUtils.isEmpty(dateString)) {
                                endDate = simpleDateFormat.parse(dateString).getTime();
                            }

                            // A subscription found in the answer is reported as active whatever
                            // its dates are.
                            JSONObject sub = Utils.mapFromArray(
                                    "is_active", true,
                                    "is_external", true,
                                    "start_date", startDate,
                                    "end_date", endDate);

                            SubscriptionManager.getInstance().updateSubscription(
                                    AGSStoreController.this, sub);
                            NotificationCenter.postNotification("subscription.had_active");
                            // Returning here skips the inactive update below.
                            return;
                        } else if (json.containsKey("error")) {
                            int errorCode = json.getJSONObject("error").optInt("code");
                            // Only these error codes mark the subscription inactive.
                            if (errorCode != 40320 && errorCode != 40321 && errorCode != 40332) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // A parse or lookup failure is logged and then falls through to mark the
                        // subscription inactive.
                        Logger.error("Unable to get subscription", e, "ags_store");
                    }
                    // Reached when neither a subscription nor an error was found, when the error
                    // code is one of the listed ones, or after an exception.
                    SubscriptionManager.getInstance().updateSubscription(AGSStoreController.this,
                            Utils.mapFromArray("is_active", false));
                }
            }
        }));
    }
}
