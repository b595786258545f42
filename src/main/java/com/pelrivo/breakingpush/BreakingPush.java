package com.pelrivo.breakingpush;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the push channels the app subscribes to. The push server that delivers to them is not
 * part of this project.
 */
public class BreakingPush {

    private static BreakingPush instance;
    private final Set<String> subscribedChannels = new LinkedHashSet<>();

    public static BreakingPush getInstance() {
        if (instance == null) {
            instance = new BreakingPush();
        }
        return instance;
    }

    public void subscribe(String channel) {
        subscribedChannels.add(channel);
    }
}
