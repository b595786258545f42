/*
 * Process-wide entry point that forwards analytics calls to one ATInternetHelper once
 * initATInternetModule has created it. Before that, every call is ignored and the getters return
 * false. Media calls choose on-demand or live tracking by bitrate.
 */
package de.pelrivo.analytics_atinternet;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class AnalyticsATInternetManager {

    /**
     * Created lazily on the first getInstance call and kept for the process.
     */
    private static AnalyticsATInternetManager instance = null;
    private ATInternetHelper helper = null;


    private AnalyticsATInternetManager() {

    }

    public static AnalyticsATInternetManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsATInternetManager();
        }
        return instance;
    }

    public boolean getDoNotTrack(Context context) {
        if (helper != null) {
            return helper.isOptedOut(context);
        }
        return false;
    }

    public void initATInternetModule(Bundle meta) {

        if (meta != null) {
            // Each call with a non-null Bundle replaces the helper, dropping the earlier
            // configuration; a null Bundle keeps the current one.
            helper = new ATInternetHelper(meta);
        }
    }


    public boolean isInitialized() {
        return (helper == null) ? false : helper.isInitalized();
    }

    public void setDoNotTrack(Context context, boolean doNotTrack) {

        if (helper != null) {
            helper.setOptOut(context, doNotTrack);
        }
    }

    public void startTrackAudio(String title, Integer bitrate) {
        if (helper != null) {
            // A positive bitrate such as 128 starts on-demand audio with that bitrate; 0 or a
            // negative value starts live audio instead.
            if (bitrate > 0) {
                helper.startAudioTracking(title, bitrate);
            } else {
                helper.startLiveAudioTracking(title);
            }
        }
    }

    public void startTrackVideo(String title, Integer bitrate) {
        if (helper != null) {
            // Same split as for audio: a bitrate of 0 tracks live video.
            if (bitrate > 0) {
                helper.startVideoTracking(title, bitrate);
            } else {
                helper.startLiveVideoTracking(title);
            }
        }
    }

    public void stopTrackAudio() {
        if (helper != null) {
            helper.stopAudioTracking();
        }
    }

    public void stopTrackVideo() {
        if (helper != null) {
            helper.stopVideoTracking();
        }
    }

    public void track(
            final String name,
            final String chapter1,
            final String chapter2,
            final String chapter3,
            final HashMap<Integer, String> customVars) {
        if (helper != null) {
            helper.trackScreen(name, chapter1, chapter2, chapter3, customVars);
        }

    }

}
