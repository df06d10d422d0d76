// Stand-in for the Flurry analytics agent (the served release lacks the onStartSession(Context, String) and onPageView() the code calls).
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, in order, the sessions the app starts and what it reports in each, so they can be read
 * back with getSessions(). Page views and events reported while no session is open are dropped.
 */
public final class FlurryAgent {
    private static final List<Session> SESSIONS = new ArrayList<>();

    private FlurryAgent() {
    }

    /** Opens a session for apiKey unless one is open already. */
    public static synchronized void onStartSession(Context context, String apiKey) {
        // Nothing leaves the process: unlike the Flurry agent, which sends sessions and events to
        // its service, this stub only records them in SESSIONS for getSessions to read back.
        if (openSession() == null) {
            SESSIONS.add(new Session(apiKey));
        }
    }

    public static synchronized void onEndSession(Context context) {
        Session session = openSession();
        if (session != null) {
            session.open = false;
        }
    }

    public static synchronized void onPageView() {
        Session session = openSession();
        if (session != null) {
            session.pageViews++;
        }
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Session session = openSession();
        if (session != null) {
            session.events.add(new Event(eventId, parameters, timed));
        }
    }

    /** Ends the latest running timed event of that name. */
    public static synchronized void endTimedEvent(String eventId) {
        Session session = openSession();
        for (int i = session == null ? -1 : session.events.size() - 1; i >= 0; i--) {
            Event event = session.events.get(i);
            if (event.timed && !event.ended && event.name.equals(eventId)) {
                event.ended = true;
                return;
            }
        }
    }

    /** The sessions so far, oldest first. */
    public static synchronized List<Session> getSessions() {
        return new ArrayList<>(SESSIONS);
    }

    private static Session openSession() {
        Session last = SESSIONS.isEmpty() ? null : SESSIONS.get(SESSIONS.size() - 1);
        return last != null && last.open ? last : null;
    }

    public static final class Session {
        public final String apiKey;
        public final List<Event> events = new ArrayList<>();
        public int pageViews;
        public boolean open = true;

        Session(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    public static final class Event {
        public final String name;
        public final Map<String, String> parameters;
        public final boolean timed;
        public boolean ended;

        Event(String name, Map<String, String> parameters, boolean timed) {
            this.name = name;
            this.parameters = new HashMap<>(parameters);
            this.timed = timed;
        }
    }
}
