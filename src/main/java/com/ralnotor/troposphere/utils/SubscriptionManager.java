/*
 * Collects one subscription report per store class and publishes a single combined subscription
 * into Environment. Registering a store (addStore) and reporting for it (updateSubscription) both
 * overwrite that class's entry and then recompute. The map keeps the order in which store classes
 * were first added, and re-putting a class keeps its place, so "first active" and "last" follow
 * that order rather than the order of reports.
 */
package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.core.Controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.telvono.JSONObject;

/**
 * Combines the subscriptions the stores report ({is_active, is_external, start_date, end_date}):
 * the first active one, else the last one reported. The result is Environment "subscription",
 * which gaters test, and each change of it is posted as subscription.changed {subscription}.
 */
public class SubscriptionManager {
    private static SubscriptionManager instance;
    /** One entry per kind of store; a store registered again starts without a report. */
    private final Map<Class<?>, JSONObject> stores = new LinkedHashMap<Class<?>, JSONObject>();

    public static synchronized SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }
        return instance;
    }

    /**
     * Keyed by class, so a second instance of the same store class replaces the first instance's
     * report with null.
     */
    public synchronized void addStore(Controller<?> store) {
        stores.put(store.getClass(), null);
        update();
    }

    public synchronized void updateSubscription(Controller<?> store, JSONObject subscription) {
        stores.put(store.getClass(), subscription);
        update();
    }

    private void update() {
        JSONObject combined = null;
        for (JSONObject subscription : stores.values()) {
            // Once an active subscription is taken it is kept, since later entries only replace an
            // inactive or absent one; e.g. entries [inactive A, active B, active C] give B, and
            // [inactive A, null, inactive B] give B.
            if (subscription != null && (combined == null || !combined.optBoolean("is_active"))) {
                combined = subscription;
            }
        }
        Environment env = Environment.getInstance();
        if (combined == null) {
            env.remove("subscription");
        } else if (!combined.equals(env.opt("subscription"))) {
            env.put("subscription", combined);
            NotificationCenter.postNotification("subscription.changed", "subscription", combined);
        }
    }
}
