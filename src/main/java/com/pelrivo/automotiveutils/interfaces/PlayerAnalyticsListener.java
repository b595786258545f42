package com.pelrivo.automotiveutils.interfaces;

import android.os.Bundle;
import android.util.Pair;

/**
 * Playback events of KonsoleAutoService, set through KonsoleAutoConfig.Builder. Each event gets
 * the playing channel's channelKey and a copy of the session extras ("channelId", "duration",
 * "position", "isLive", "channelObj", "trackingData", as far as known).
 */
public interface PlayerAnalyticsListener {

    void onPlayerStartEvent(String channelKey, Bundle extras);

    void onPlayerPauseEvent(String channelKey, Bundle extras);

    void onPlayerStopEvent(String channelKey, Bundle extras);

    void onPlayerEndedEvent(String channelKey, Bundle extras);

    void onPlayerBufferEvent(String channelKey, Bundle extras);

    void onPlayerErrorEvent(String channelKey, String errorMessage, Bundle extras);

    /** The seek target is position in ms. */
    void onPlayerSeekEvent(String channelKey, long position, Bundle extras);

    void onPlayerSeekForward(String channelKey, Bundle extras);

    void onPlayerSeekRewind(String channelKey, Bundle extras);

    void onPlayerSkipToNext(String channelKey, Bundle extras);

    void onPlayerSkipToPrevious(String channelKey, Bundle extras);

    /** icyTitleAndUrl holds the ICY title and URL as received. */
    void onPlayerMetadataEvent(String channelKey, Pair<String, String> icyTitleAndUrl, Bundle extras);
}
