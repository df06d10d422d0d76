/*
 * Turns the campaign parameters in an incoming deep link's extras map into a JSON object keyed by
 * their long names.
 */
package com.ralnotor.troposphere;

import java.util.Map;

import org.telvono.JSONObject;

/**
 * Reads the extras a push or deep link brings into the app.
 */
public class IntentReceiver {
    /** Each short deep-link parameter and the name the app reads it by. */
    private static final String[][] CAMPAIGN_PARAMS = {
            {"cc", "campaign_code"}, {"cs", "campaign_source"}, {"cm", "campaign_medium"}, {"ct", "campaign_content"}};

    /**
     * The campaign parameters of a deep link's extras as text: cc, cs, cm and ct as campaign_code,
     * campaign_source, campaign_medium and campaign_content. Absent ones are left out.
     */
    public static JSONObject convertDeepLinkExtras(Map<String, ?> extra) {
        JSONObject params = new JSONObject();
        for (String[] names : CAMPAIGN_PARAMS) {
            Object value = extra.get(names[0]);
            // A key mapped to null counts as absent, the same as a missing key; any other value is
            // stored through toString, e.g. an Integer 7 under cc becomes "7" under campaign_code.
            if (value != null) {
                params.put(names[1], value.toString());
            }
        }
        return params;
    }
}
