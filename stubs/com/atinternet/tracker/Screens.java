/*
 * Stand-in for the AT Internet SDK's Screens (not served; see ATInternet): makes screens.
 */
package com.atinternet.tracker;

public class Screens {

    private final Tracker tracker;

    Screens(Tracker tracker) {
        this.tracker = tracker;
    }

    /** As in the SDK: the screen's name, then its first chapter. */
    public Screen add(String name, String chapter1) {
        return new Screen(tracker, name, chapter1);
    }
}
