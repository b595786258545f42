/*
 * Stand-in for the AT Internet SDK's Privacy (not served; see ATInternet): keeps the visitor mode
 * for the process and logs changes.
 */
package com.atinternet.tracker;

import android.util.Log;

public class Privacy {

    public enum VisitorMode {
        OptIn("optin"),
        OptOut("optout");

        private final String value;

        VisitorMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final VisitorMode DEFAULT_MODE = VisitorMode.OptIn;

    private static volatile VisitorMode visitorMode = DEFAULT_MODE;

    public static void setVisitorMode(VisitorMode mode) {
        visitorMode = mode != null ? mode : DEFAULT_MODE;
        Log.i(Tracker.TAG, "visitor mode " + visitorMode.getValue());
    }

    /** "optin" or "optout"; "optin" until a mode is set. */
    public static String getVisitorModeString() {
        return visitorMode.getValue();
    }

    static void reset() {
        visitorMode = DEFAULT_MODE;
    }
}
