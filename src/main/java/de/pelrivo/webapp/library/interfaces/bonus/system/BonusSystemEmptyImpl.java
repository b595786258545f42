/*
 * Inactive implementation of BonusSystem: isEnabled returns false, and the init, app, playback,
 * cleanup and event hooks ignore their input. The config-update hook, along with the data store
 * name, the login key id and the stream and podcast ongoing intervals, comes from the interface's
 * default methods, so those values follow whatever the interface defines.
 */
package de.pelrivo.webapp.library.interfaces.bonus.system;

import android.content.Context;

import de.pelrivo.webapp.library.player.Player;

import java.util.Map;

public class BonusSystemEmptyImpl implements BonusSystem {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void onAppStart() {

    }

    @Override
    public void onAppStop() {

    }

    @Override
    public void onPlaybackStart(Player.BonusSystemData data) {

    }

    @Override
    public void onPlaybackEnded() {

    }

    @Override
    public void onPlaybackStop() {

    }

    @Override
    public void clean() {

    }

    @Override
    public void fireBonusSystemEvent(Map<String, Object> data) {

    }

    @Override
    public void onBaseConfigDocUpdated() {
        BonusSystem.super.onBaseConfigDocUpdated();
    }

    @Override
    public String getDataStoreName() {
        return BonusSystem.super.getDataStoreName();
    }

    @Override
    public String getLoginKeyId() {
        return BonusSystem.super.getLoginKeyId();
    }

    @Override
    public long getStreamOnGoingInterval() {
        return BonusSystem.super.getStreamOnGoingInterval();
    }

    @Override
    public long getPodcastOnGoingInterval() {
        return BonusSystem.super.getPodcastOnGoingInterval();
    }
}
