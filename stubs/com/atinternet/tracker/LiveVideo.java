/*
 * Stand-in for the AT Internet SDK's LiveVideo (not served; see ATInternet and RichMedia).
 */
package com.atinternet.tracker;

public class LiveVideo extends RichMedia {

    LiveVideo(Tracker tracker, int playerId, String name) {
        super(tracker, "liveVideo", playerId, name, 0, true);
    }

    public LiveVideo setMediaLevel2(int level2) {
        this.level2 = level2;
        return this;
    }
}
