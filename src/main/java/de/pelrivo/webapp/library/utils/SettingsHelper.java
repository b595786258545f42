/*
 * Reads and writes single keys in the app's default SharedPreferences through static calls. Each
 * call fetches the preferences again through getPrefs, so no state is held here and callers may
 * pass any Context.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings: one SharedPreferences file, the app's default one.
 */
public class SettingsHelper {

    private static SharedPreferences getPrefs(Context context) {
        // The application context lets every caller reach the same file, whatever Context it
        // passes in.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean contains(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    public static void set(Context context, String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk later, so a following
        // get already sees the new value.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void set(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void set(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static long getLong(Context context, String key) {
        // A missing key and a stored 0 both read as 0; contains tells them apart.
        return getPrefs(context).getLong(key, 0);
    }

    public static void delete(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }
}
