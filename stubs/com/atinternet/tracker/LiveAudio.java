/*
 * Stand-in for the AT Internet SDK's LiveAudio (not served; see ATInternet and RichMedia).
 */
package com.atinternet.tracker;

public class LiveAudio extends RichMedia {

    LiveAudio(Tracker tracker, int playerId, String name) {
        super(tracker, "liveAudio", playerId, name, 0, true);
    }

    public LiveAudio setMediaLevel2(int level2) {
        this.level2 = level2;
        return this;
    }
}
