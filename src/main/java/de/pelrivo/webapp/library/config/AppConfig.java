package de.pelrivo.webapp.library.config;

import android.content.Context;

/**
 * The library's behaviour switches; an app overrides what it wants otherwise.
 */
public class AppConfig {

    public AppConfig(Context context) {
    }

    /**
     * Live streams get a pause button in the notification instead of a stop button.
     */
    public boolean showNotificationPauseForLiveStreams() {
        return false;
    }

    /**
     * With a pause button for live streams, it shows the stop icon.
     */
    public boolean showStopIconForLiveStreamsWithPauseAction() {
        return false;
    }

    /**
     * Seekable live streams get rewind and fast-forward buttons in the notification.
     */
    public boolean showNotificationFastFwdAndRewindActionsForSeekableLiveStreams() {
        return false;
    }
}
