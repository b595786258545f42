/*
 * Receives a profile load's outcome: a possibly null profile, or an error message.
 */
package de.pelrivo.webapp.library.user;

import javax.annotation.Nullable;

public interface UserFetchListener {

    void onUserProfileLoaded(@Nullable UserProfile userProfile);

    void onUserProfileLoadError(String errorMessage);
}
