/*
 * Stand-in for the AT Internet SDK's MediaPlayers (not served; see ATInternet): makes players.
 */
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayers {

    private final Tracker tracker;
    private final List<MediaPlayer> players = new ArrayList<>();

    MediaPlayers(Tracker tracker) {
        this.tracker = tracker;
    }

    /** A new player, numbered from 1. */
    public synchronized MediaPlayer add() {
        MediaPlayer tmpPlayer = new MediaPlayer(tracker, players.size() + 1);
        players.add(tmpPlayer);
        return tmpPlayer;
    }
}
