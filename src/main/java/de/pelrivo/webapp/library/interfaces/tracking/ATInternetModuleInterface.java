package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.HashMap;

/**
 * Implemented by an app that tracks with AT Internet; the library calls it for screens, media and
 * the do-not-track choice.
 */
public interface ATInternetModuleInterface {

    void initATInternetModule();

    boolean isATInternetInitialized();

    void atinternetTrackView(String pagename, String level2, String level3, String chapter1, HashMap<Integer, String> labels);

    void atinternetStartTrackAudio(String title, Integer bitrate);

    void atinternetStartTrackVideo(String title, Integer bitrate);

    void atinternetStopTrackAudio();

    void atinternetStopTrackVideo();

    void setDoNotTrack(Context context, boolean value);

    boolean getDoNotTrack(Context context);
}
