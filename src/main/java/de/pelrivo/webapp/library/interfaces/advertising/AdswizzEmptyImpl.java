/*
 * Inactive implementation of AdswizzInterface that reports advertising as disabled. All four
 * capability checks return false, getListenerId gives an empty string and getCurrentAdURL gives
 * null. The setup, consent, player, ad-request, companion and metadata hooks do nothing, while the
 * foreground and background hooks defer to the interface's default methods.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

public class AdswizzEmptyImpl implements AdswizzInterface {

    @Override
    public String getListenerId() {
        return "";
    }

    @Override
    public void onAppEnteredForeground() {
        AdswizzInterface.super.onAppEnteredForeground();
    }

    @Override
    public void onAppEnteredBackground() {
        AdswizzInterface.super.onAppEnteredBackground();
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isAdswizzEnabled() {
        return false;
    }

    @Override
    public boolean hasServerSideInsertion() {
        return false;
    }

    @Override
    public boolean hasClientSideInsertion() {
        return false;
    }

    @Override
    public boolean hasClientSideAdResponseData() {
        return false;
    }

    @Override
    public void setUserConsent(Context context, boolean consent) {

    }

    @Override
    public void onPlayerStopped(String tag) {

    }

    @Override
    public void onPlayerStarted(String tag) {

    }

    @Override
    public String getCurrentAdURL() {
        return null;
    }

    @Override
    public String decorateURL(String src) {
        // Because src is returned unchanged, callers can decorate every URL without checking and
        // simply get the original back.
        return src;
    }

    @Override
    public void requestClientSideAdswizzAd(
            Bundle bundle,
            Handler mHandler,
            String tag
    ) {

    }

    @Override
    public void addCompanionViewLayout(ViewGroup layout) {

    }

    @Override
    public void adswizzOnMetadata(String artist, String title) {

    }
}
