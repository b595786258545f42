/*
 * Stand-in for the AT Internet SDK's RichMedia (not served; see ATInternet): the common part of
 * Audio, Video, LiveAudio and LiveVideo. sendPlay / sendStop record a hit of the medium's type
 * with its name, player, level2, duration, broadcast mode and (for play) the refresh durations.
 */
package com.atinternet.tracker;

import android.util.SparseIntArray;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class RichMedia {

    private final Tracker tracker;
    private final String type;
    private final int playerId;
    private final String name;
    private final int duration;
    private final boolean live;
    int level2 = -1;

    RichMedia(Tracker tracker, String type, int playerId, String name, int duration, boolean live) {
        this.tracker = tracker;
        this.type = type;
        this.playerId = playerId;
        this.name = name;
        this.duration = duration;
        this.live = live;
    }

    public String getName() {
        return name;
    }

    public void sendPlay(SparseIntArray refreshDurations) {
        Map<String, Object> tmpFields = fields();
        tmpFields.put("refresh", refreshDurations != null ? refreshDurations.toString() : null);
        tracker.send(type, "play", tmpFields);
    }

    public void sendStop() {
        tracker.send(type, "stop", fields());
    }

    private Map<String, Object> fields() {
        Map<String, Object> tmpFields = new LinkedHashMap<>();
        tmpFields.put("name", name);
        tmpFields.put("player", playerId);
        tmpFields.put("level2", level2);
        tmpFields.put("broadcastMode", live ? "live" : "clip");
        if (!live) {
            tmpFields.put("duration", duration);
        }
        return tmpFields;
    }
}
