/*
 * Turns on two AppConfig switches for live streams: the notification offers pause instead of stop,
 * and that pause action shows a stop icon.
 */
package de.pelrivo.kultur.utils;

import android.content.Context;

import de.pelrivo.webapp.library.config.AppConfig;

public class RBBKulturAppConfig extends AppConfig {

    public RBBKulturAppConfig(Context context) {
        super(context);
    }

    @Override
    public boolean showNotificationPauseForLiveStreams() {
        return true;
    }

    @Override
    public boolean showStopIconForLiveStreamsWithPauseAction() {
        return true;
    }
}
