/*
 * Stand-in for the Quantyoo login service (a sign-in service, not rebuilt here). It is disabled and
 * logged out unless a run or test's own call sets it; a load hands the signed-in profile to the
 * listener.
 */
package de.pelrivo.webapp.library.tracking;

import android.content.Context;

import de.pelrivo.webapp.library.user.UserFetchListener;
import de.pelrivo.webapp.library.user.UserProfile;

public class QuantyooTracker {

    private final UserFetchListener listener;
    private boolean enabled = false;
    private UserProfile loggedInProfile = null;

    public QuantyooTracker(UserFetchListener listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLoggedIn() {
        return loggedInProfile != null;
    }

    /**
     * Signs in with the given profile; null signs out.
     */
    public void setLoggedIn(UserProfile profile) {
        loggedInProfile = profile;
    }

    public void loadUserProfile(Context context) {
        if (loggedInProfile != null) {
            listener.onUserProfileLoaded(loggedInProfile);
        } else {
            listener.onUserProfileLoadError("not logged in");
        }
    }
}
