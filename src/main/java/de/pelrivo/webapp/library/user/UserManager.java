/*
 * Keeps the signed-in user's profile in memory and mirrors it as JSON in settings. init reads the
 * cached JSON back into memory. When the Quantyoo tracker is enabled, loadUserProfile asks it for
 * a fresh profile if it is logged in, or deletes the cached JSON if it is not.
 * onUserProfileLoaded, the UserFetchListener callback, replaces the in-memory profile with any
 * non-null result and writes it back to settings. clean clears only memory, while
 * clearCachedUserProfile clears only settings.
 */
package de.pelrivo.webapp.library.user;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class UserManager implements UserFetchListener {
    private static final String USER_PROFILE_JSON_PREF_KEY = "user.profile.json.data";
    private static final String TAG = "UserManager";

    /**
     * Created eagerly when the class loads, so getInstance never returns null, unlike the profile
     * it holds before init.
     */
    private static final UserManager instance = new UserManager();
    private UserProfile userProfile = null;

    public static UserManager getInstance() {
        return instance;
    }

    private UserProfile loadUserProfileFromSharedPrefs(Context context) {
        // The empty default stands for no cached profile; Gson is then skipped and null returned.
        String userProfileJson = SettingsHelper.getString(context, USER_PROFILE_JSON_PREF_KEY, "");
        if (StringUtils.isNotEmpty(userProfileJson)) {
            Gson gson = new Gson();
            try {
                // JSON that cannot be parsed is logged and treated as no cached profile.
                return gson.fromJson(userProfileJson, UserProfile.class);
            } catch (Exception e) {
                Log.d(TAG, "Exception :: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    private void saveUserProfileToSharedPrefs(UserProfile userProfile) {
        if (userProfile == null) return;

        Gson gson = new Gson();
        String userProfileJson = gson.toJson(userProfile);
        // Uses the application context, so the load callback can save without being handed a
        // context.
        SettingsHelper.set(Application.getInstance().getApplicationContext(), USER_PROFILE_JSON_PREF_KEY, userProfileJson);
    }

    public boolean appHasKonsoleBackendLogin(Context context) {
        return false;
    }

    public boolean appHasQuantyooLogin(Context context) {
        return Application.getInstance().getQuantyooTracker().isEnabled();
    }

    public void clean() {
        userProfile = null;
    }

    public void clearCachedUserProfile(Context context) {
        SettingsHelper.delete(context, USER_PROFILE_JSON_PREF_KEY);
    }

    @Nullable
    public UserProfile getUserProfile() {
        Log.d(TAG, "getUserProfile :: " + userProfile);
        return userProfile;
    }

    public void init(Context context) {
        userProfile = loadUserProfileFromSharedPrefs(context);
    }

    public void loadUserProfile(Context context) {
        if (appHasQuantyooLogin(context)) {
            if (Application.getInstance().getQuantyooTracker().isLoggedIn()) {
                Application.getInstance().getQuantyooTracker().loadUserProfile(context);
            } else {
                // When logged out, only the settings copy is removed; the in-memory profile stays
                // until clean is called.
                clearCachedUserProfile(context);
            }
        }
    }

    @Override
    public void onUserProfileLoadError(String errorMessage) {
        // Errors are only logged; the current profile is left as it is.
        Log.d(TAG,"onUserProfileLoadError :: " + errorMessage);
    }

    @Override
    public void onUserProfileLoaded(@Nullable UserProfile userProfile) {
        Log.d(TAG,"onUserProfileLoaded :: " + userProfile);
        // A null result keeps the previous profile, both in memory and in settings.
        if (userProfile != null) {
            this.userProfile = userProfile;
            saveUserProfileToSharedPrefs(userProfile);
        }
    }
}
