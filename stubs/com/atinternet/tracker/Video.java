/*
 * Stand-in for the AT Internet SDK's Video (not served; see ATInternet and RichMedia).
 */
package com.atinternet.tracker;

public class Video extends RichMedia {

    Video(Tracker tracker, int playerId, String name, int duration) {
        super(tracker, "video", playerId, name, duration, false);
    }

    public Video setMediaLevel2(int level2) {
        this.level2 = level2;
        return this;
    }
}
