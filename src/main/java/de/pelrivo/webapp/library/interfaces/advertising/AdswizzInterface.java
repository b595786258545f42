/*
 * Declares what the library asks of an app's audio-ad integration: set-up, consent, player start
 * and stop by tag, ad URLs, client-side ad requests, companion views and stream metadata. Only the
 * foreground and background callbacks have defaults, and both do nothing.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

/**
 * The app's audio advertising integration.
 */
public interface AdswizzInterface {

    String getListenerId();

    default void onAppEnteredForeground() {
    }

    default void onAppEnteredBackground() {
    }

    void init(Context context);

    boolean isAdswizzEnabled();

    boolean hasServerSideInsertion();

    boolean hasClientSideInsertion();

    boolean hasClientSideAdResponseData();

    void setUserConsent(Context context, boolean consent);

    void onPlayerStopped(String tag);

    void onPlayerStarted(String tag);

    String getCurrentAdURL();

    String decorateURL(String src);

    void requestClientSideAdswizzAd(Bundle bundle, Handler mHandler, String tag);

    void addCompanionViewLayout(ViewGroup layout);

    void adswizzOnMetadata(String artist, String title);
}
