/*
 * Declares an app's login integration: set-up, consent, login and logout hooks, and storing,
 * loading and checking credentials as string-keyed maps. Login, logout and the config document id
 * have defaults that do nothing or return null.
 */
package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import java.util.Map;

/**
 * The app's Steady login integration.
 */
public interface SteadyAuth {

    void init(Context context);

    boolean isEnabled();

    void setUserConsent(Context context, boolean hasConsent);

    default void onSteadyLogin(Context context) {
    }

    default void onSteadyLogout(Context context) {
    }

    String getSteadyCredentialsDocId();

    default String getSteadyConfigDocId() {
        return null;
    }

    boolean hasConsentPrefKey(Context context);

    Map<String, Object> getSteadyCredentials(Context context, String clientId);

    void saveSteadyCredentials(Context context, Map<String, Object> credentials);

    boolean areCredentialsValid(Map<String, Object> credentials);

    void cleanUp();
}
