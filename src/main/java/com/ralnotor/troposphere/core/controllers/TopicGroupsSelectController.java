/*
 * Keeps the user's selected topic group ids. init loads them from SharedPreferences and mirrors
 * them into Environment under topic_groups.selection_list. The "select" action replaces the list,
 * saves it, sends it to DeviceDataManager and refreshes Environment. On first launch a null
 * topic_groups value is also sent.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@TroposphereController
public class TopicGroupsSelectController extends AsynchronousController<View> {
    private static final String TOPIC_GROUPS_PREFERENCES = "topic_groups.selection_list";
    private JSONArray selectionList;

    public TopicGroupsSelectController(NavigationManager navManager) {
        super(navManager, "application/x-topicgroupselect-settings+json");
    }

    @Override
    protected void init() throws Exception {
        readGroupsSelect();
        if (Environment.getInstance().optBoolean("first_launch")) {
            DeviceDataManager.getInstance().send(new JSONObject("topic_groups", null));
        }
    }

    /**
     * Always reports false after the base class has handled the jump.
     */
    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        return false;
    }

    /**
     * Saves to preferences first, then sends to the device data service, then updates Environment,
     * so all three hold the same list.
     */
    private void saveGroupsSelect(JSONArray ids) {
        selectionList = new JSONArray(ids);
        prefs().edit().putString("selected", selectionList.toString()).apply();

        DeviceDataManager.getInstance().send(new JSONObject("topic_groups", selectionList));
        updateEnvironment();
    }

    /**
     * Creates the topic_groups object in Environment if it is missing, so selection_list always
     * has somewhere to go.
     */
    private void updateEnvironment() {
        Environment env = Environment.getInstance();
        JSONObject topics = env.optJSONObject("topic_groups");
        if (topics == null) {
            topics = new JSONObject();
            env.put("topic_groups", topics);
        }

        topics.put("selection_list", selectionList);
    }

    private void readGroupsSelect() {
        // Defaults to "[]", so a first run gives an empty selection rather than null.
        String list = prefs().getString("selected", "[]");
        selectionList = new JSONArray(list);
        updateEnvironment();
    }

    public SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(TOPIC_GROUPS_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag, NavigationManager.ActionRequestListener listener) {
        // A select without topic_ids keeps the old list but still answers OK; other actions get no
        // answer here.
        if (action.equals("select")) {
            JSONArray ids = params.optJSONArray("topic_ids");
            if (ids != null) {
                saveGroupsSelect(ids);
            }
            CacheResponse.OK.notifyListener(listener);
        }
    }
}
