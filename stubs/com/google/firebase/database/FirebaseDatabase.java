// Stand-in for Firebase Realtime Database (not served): a local in-process store, written from the project's callers.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps one tree of values in memory for the life of the process and tells the listeners of a path,
 * on the main thread, which of its children were added, changed or removed by each write. Nodes
 * are never changed in place: a write copies the nodes on its path.
 */
public class FirebaseDatabase {
    private static final int ADDED = 0;
    private static final int CHANGED = 1;
    private static final int REMOVED = 2;
    private static FirebaseDatabase sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();
    private Object mRoot;
    private boolean mUsed;

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /** As in Firebase, only allowed before the database is first used; the data stays in memory either way. */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        if (mUsed) {
            throw new IllegalStateException("setPersistenceEnabled must be called before the database is used");
        }
    }

    public synchronized DatabaseReference getReference() {
        mUsed = true;
        return new DatabaseReference(this, "");
    }

    synchronized void write(String path, Object value) {
        List<TreeMap<String, Object>> before = new ArrayList<>();
        for (Registration registration : mRegistrations) {
            before.add(children(registration.path));
        }
        mRoot = put(mRoot, segments(path), 0, normalize(value));
        for (int i = 0; i < mRegistrations.size(); i++) {
            Registration registration = mRegistrations.get(i);
            TreeMap<String, Object> old = before.get(i);
            TreeMap<String, Object> now = children(registration.path);
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!now.containsKey(child.getKey())) {
                    post(registration, REMOVED, child.getValue(), null);
                }
            }
            for (Map.Entry<String, Object> child : now.entrySet()) {
                Object was = old.get(child.getKey());
                if (was == null || !was.equals(child.getValue())) {
                    // Children are ordered by plain String order here. Firebase puts keys that
                    // parse as 32-bit integers first, in numeric order, so with keys "9" and "10"
                    // the previous child name given here is "10" for "9", where Firebase gives "9"
                    // for "10".
                    post(registration, was == null ? ADDED : CHANGED, child.getValue(), now.lowerKey(child.getKey()));
                }
            }
        }
    }

    synchronized void addChildListener(String path, ChildEventListener listener) {
        Registration registration = new Registration(path, listener);
        mRegistrations.add(registration);
        TreeMap<String, Object> children = children(path);
        for (Map.Entry<String, Object> child : children.entrySet()) {
            post(registration, ADDED, child.getValue(), children.lowerKey(child.getKey()));
        }
    }

    synchronized void removeChildListener(String path, ChildEventListener listener) {
        mRegistrations.removeIf(r -> r.path.equals(path) && r.listener == listener);
    }

    synchronized void readOnce(String path, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(copy(get(path)));
        mMain.post(() -> listener.onDataChange(snapshot));
    }

    /** Delivers one child event, unless its listener was removed in the meantime. */
    private void post(Registration registration, int kind, Object value, String previousChildName) {
        DataSnapshot snapshot = new DataSnapshot(copy(value));
        mMain.post(() -> {
            synchronized (this) {
                if (!mRegistrations.contains(registration)) {
                    return;
                }
            }
            if (kind == ADDED) {
                registration.listener.onChildAdded(snapshot, previousChildName);
            } else if (kind == CHANGED) {
                registration.listener.onChildChanged(snapshot, previousChildName);
            } else {
                registration.listener.onChildRemoved(snapshot);
            }
        });
    }

    private Object get(String path) {
        Object node = mRoot;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private TreeMap<String, Object> children(String path) {
        Object node = get(path);
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>();
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** The node with value put at segments[index..]; null when nothing is left in it. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>();
        Object child = put(copy.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            copy.remove(segments[index]);
        } else {
            copy.put(segments[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Maps become nodes without null children, whole numbers Long and other numbers Double. */
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Other values, lists and beans included, are stored as they are. Firebase turns a List
        // into indexed child nodes and a bean's getters into children.
        return value;
    }

    /** A copy the reader may change: nodes become HashMaps. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    private static final class Registration {
        final String path;
        final ChildEventListener listener;

        Registration(String path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
