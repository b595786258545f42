/*
 * Declares the hooks the library calls on an app's listening-bonus integration: set-up, app start
 * and stop, playback start, end and stop, cleanup and free-form events. Its five default methods
 * do nothing or return null or 0, so an implementation may leave them out.
 */
package de.pelrivo.webapp.library.interfaces.bonus.system;

import android.content.Context;

import de.pelrivo.webapp.library.player.Player;

import java.util.Map;

/**
 * The app's listening bonus integration.
 */
public interface BonusSystem {

    boolean isEnabled();

    void init(Context context);

    void onAppStart();

    void onAppStop();

    void onPlaybackStart(Player.BonusSystemData data);

    void onPlaybackEnded();

    void onPlaybackStop();

    void clean();

    void fireBonusSystemEvent(Map<String, Object> data);

    default void onBaseConfigDocUpdated() {
    }

    default String getDataStoreName() {
        return null;
    }

    default String getLoginKeyId() {
        return null;
    }

    default long getStreamOnGoingInterval() {
        return 0;
    }

    default long getPodcastOnGoingInterval() {
        return 0;
    }
}
