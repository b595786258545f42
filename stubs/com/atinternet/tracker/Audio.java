/*
 * Stand-in for the AT Internet SDK's Audio (not served; see ATInternet and RichMedia).
 */
package com.atinternet.tracker;

public class Audio extends RichMedia {

    Audio(Tracker tracker, int playerId, String name, int duration) {
        super(tracker, "audio", playerId, name, duration, false);
    }

    public Audio setMediaLevel2(int level2) {
        this.level2 = level2;
        return this;
    }
}
