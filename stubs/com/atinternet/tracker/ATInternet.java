/*
 * Stand-in for the AT Internet tracker SDK (com.atinternet.tracker, an analytics service; no
 * registry serves it): only what ATInternetHelper calls. Nothing goes over the network; each
 * Tracker keeps what it was asked to send (getSentHits) and logs it with android.util.Log.
 * This class: the entry point that makes and keeps the trackers by name.
 */
package com.atinternet.tracker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ATInternet {

    private static final ATInternet instance = new ATInternet();

    private final Map<String, Tracker> trackers = new LinkedHashMap<>();

    private ATInternet() {
    }

    public static ATInternet getInstance() {
        return instance;
    }

    /**
     * The tracker named name; created with configuration when there is none yet (as the SDK does,
     * an existing tracker is returned unchanged).
     */
    public synchronized Tracker getTracker(String name, HashMap<String, Object> configuration) {
        Tracker tmpTracker = trackers.get(name);
        if (tmpTracker == null) {
            tmpTracker = new Tracker(name, configuration);
            trackers.put(name, tmpTracker);
        }
        return tmpTracker;
    }

    /**
     * The tracker named name, or null when none was made.
     */
    public synchronized Tracker getTracker(String name) {
        return trackers.get(name);
    }

    /**
     * Forgets all trackers and sets the visitor mode back to its default (for tests).
     */
    public static void reset() {
        synchronized (instance) {
            instance.trackers.clear();
        }
        Privacy.reset();
    }
}
