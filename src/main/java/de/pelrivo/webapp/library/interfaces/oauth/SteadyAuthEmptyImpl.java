/*
 * Inactive implementation of SteadyAuth that reports the feature as off: isEnabled,
 * hasConsentPrefKey and areCredentialsValid return false, and the credentials doc id and the
 * credentials map are null. Init, consent, saving and cleanup do nothing, while login, logout and
 * the config doc id are delegated to the interface's default methods.
 */
package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import java.util.Map;

public class SteadyAuthEmptyImpl implements SteadyAuth {

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setUserConsent(Context context, boolean hasConsent) {

    }

    @Override
    public void onSteadyLogin(Context context) {
        SteadyAuth.super.onSteadyLogin(context);
    }

    @Override
    public void onSteadyLogout(Context context) {
        SteadyAuth.super.onSteadyLogout(context);
    }

    @Override
    public String getSteadyCredentialsDocId() {
        return null;
    }

    @Override
    public String getSteadyConfigDocId() {
        return SteadyAuth.super.getSteadyConfigDocId();
    }

    @Override
    public boolean hasConsentPrefKey(Context context) {
        return false;
    }

    @Override
    public Map<String, Object> getSteadyCredentials(
            Context context,
            String clientId
    ) {
        // Returns null rather than an empty map, so any read of entries needs a null check first.
        return null;
    }

    @Override
    public void saveSteadyCredentials(
            Context context,
            Map<String, Object> credentials
    ) {

    }

    @Override
    public boolean areCredentialsValid(Map<String, Object> credentials) {
        return false;
    }

    @Override
    public void cleanUp() {

    }
}
