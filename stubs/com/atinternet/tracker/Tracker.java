/*
 * Stand-in for the AT Internet SDK's Tracker (not served; see ATInternet): keeps the configuration
 * it was made with and a readable list of the hits it was asked to send; logs each, sends nothing.
 */
package com.atinternet.tracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    static final String TAG = "ATInternet";

    private final Map<String, Object> config;
    private final List<SentHit> sentHits = new ArrayList<>();
    private final Screens screens = new Screens(this);
    private final MediaPlayers players = new MediaPlayers(this);
    private int dispatchCount = 0;

    Tracker(String name, HashMap<String, Object> configuration) {
        this.config = configuration != null ? new LinkedHashMap<>(configuration) : new LinkedHashMap<String, Object>();
        Log.i(TAG, "tracker " + name + " created with " + config);
    }

    /** A copy of the configuration the tracker was made with. */
    public Map<String, Object> getConfig() {
        return new LinkedHashMap<>(config);
    }

    public Screens Screens() {
        return screens;
    }

    public MediaPlayers Players() {
        return players;
    }

    /** Counted and logged; hits are recorded when they are sent. */
    public synchronized void dispatch() {
        dispatchCount++;
        Log.i(TAG, "dispatch #" + dispatchCount);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<SentHit> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sentHits));
    }

    public synchronized void clearSentHits() {
        sentHits.clear();
    }

    synchronized void send(String type, String action, Map<String, Object> fields) {
        Map<String, Object> tmpFields = new LinkedHashMap<>(fields);
        tmpFields.put("visitorMode", Privacy.getVisitorModeString());
        SentHit tmpHit = new SentHit(type, action, tmpFields);
        sentHits.add(tmpHit);
        Log.i(TAG, "send " + tmpHit);
    }

    /**
     * One hit: its type ("screen", "audio", "video", "liveAudio", "liveVideo"), its action
     * ("view", "play", "stop") and its fields.
     */
    public static final class SentHit {
        public final String type;
        public final String action;
        public final Map<String, Object> fields;

        SentHit(String type, String action, Map<String, Object> fields) {
            this.type = type;
            this.action = action;
            this.fields = Collections.unmodifiableMap(fields);
        }

        @Override
        public String toString() {
            return type + "." + action + " " + fields;
        }
    }
}
