package de.pelrivo.webapp.library.user;

/**
 * The signed-in user's profile, cached as JSON by UserManager.
 */
public class UserProfile {

    public String userId;
    public String displayName;
}
