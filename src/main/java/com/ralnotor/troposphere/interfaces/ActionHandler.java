/*
 * Contract for a component that receives a named action with JSON parameters and a session tag,
 * and answers through a listener.
 */
package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.core.NavigationManager;

import org.telvono.JSONObject;

/**
 * Answers the action URLs http://troposphere/&lt;name&gt;/&lt;action&gt; of the name it is registered
 * under. The reply goes to the listener, which may be null.
 */
public interface ActionHandler {
    void handleAction(String action, JSONObject params, Object sessionTag,
            NavigationManager.ActionRequestListener listener);
}
