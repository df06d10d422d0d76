/*
 * Delivers named notifications to methods registered by reflection. bind, or one of the
 * addObserver overloads, resolves a Method and adds it under each name to one static map guarded
 * by the class lock. postNotification takes a snapshot of the list for a name. It then invokes
 * each method with no argument or with an AppMessage built once for the whole post.
 */
package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.telvono.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App-wide notifications by name. Observers are methods taking no arguments or one AppMessage;
 * they run on the posting thread, in the order they were added.
 */
public class NotificationCenter {
    /**
     * These are the parameter lists tried when resolving an observer method by name.
     */
    public static final Class<?>[] SUPPORTED_PARAM_TYPES = {AppMessage.class};
    public static final Class<?>[] EMPTY_PARAM = {};

    private static final HashMap<String, List<Observer>> observers = new HashMap<>();

    /** A posted notification; extra is null when it was posted without parameters. */
    public static class AppMessage {
        public final String name;
        public final JSONObject extra;

        public AppMessage(String name, JSONObject extra) {
            this.name = name;
            this.extra = extra;
        }
    }

    private static class Observer {
        final Object target;
        final Method method;

        Observer(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }

    /** Adds target's public @NotificationMethod methods; binding the same object again adds nothing. */
    public static void bind(Object target) {
        // getMethods returns only public methods, inherited ones included, so annotated non-public
        // methods are ignored. Names from both value and messages are registered.
        for (Method m : target.getClass().getMethods()) {
            NotificationMethod a = m.getAnnotation(NotificationMethod.class);
            if (a != null) {
                for (String name : a.value()) {
                    addObserver(target, m, name);
                }
                for (String name : a.messages()) {
                    addObserver(target, m, name);
                }
            }
        }
    }

    /** The public method methodName taking an AppMessage, or else taking nothing. */
    public static void addObserver(Object target, String name, String methodName) {
        try {
            // An AppMessage parameter is preferred. Only when no such method exists is a
            // no-argument one looked up, and if neither exists the second lookup throws
            // IllegalArgumentException.
            addObserver(target, target.getClass().getMethod(methodName, SUPPORTED_PARAM_TYPES), name);
        } catch (NoSuchMethodException e) {
            addObserver(target, name, methodName, EMPTY_PARAM);
        }
    }

    public static void addObserver(Object target, String name, String methodName, Class<?>[] paramTypes) {
        try {
            addObserver(target, target.getClass().getMethod(methodName, paramTypes), name);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void addObserver(Object target, Method method, String name) {
        // Duplicates are recognised by the same target instance and an equal Method, so one object
        // added twice under one name is called once per post.
        List<Observer> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(name, list);
        }
        for (Observer o : list) {
            if (o.target == target && o.method.equals(method)) {
                return;
            }
        }
        // Without this, invoking a public method declared in a non-public class would fail with
        // IllegalAccessException.
        method.setAccessible(true);
        list.add(new Observer(target, method));
    }

    /** keyValues are alternating keys and values for the message's extra. */
    public static void postNotification(String name, Object... keyValues) {
        postNotification(name, keyValues.length == 0 ? null : new JSONObject(keyValues));
    }

    public static void postNotification(String name, JSONObject extra) {
        List<Observer> list;
        synchronized (NotificationCenter.class) {
            // Copying under the lock lets observers add observers during the post without changing
            // the list being walked; the observers themselves are invoked outside the lock.
            list = observers.containsKey(name) ? new ArrayList<>(observers.get(name)) : new ArrayList<Observer>();
        }
        AppMessage message = new AppMessage(name, extra);
        for (Observer o : list) {
            try {
                // Each observer whose method takes any parameter is passed the one shared
                // AppMessage.
                if (o.method.getParameterTypes().length == 0) {
                    o.method.invoke(o.target);
                } else {
                    o.method.invoke(o.target, message);
                }
            } catch (Exception e) {
                Logger.error("Observer of " + name + " failed", e);
            }
        }
    }
}
