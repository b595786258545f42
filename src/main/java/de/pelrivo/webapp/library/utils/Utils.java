/*
 * Static helpers: the private folder for Cloudant stores, and a Google Play services check.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

public class Utils {

    /**
     * The folder that holds the app's Cloudant document stores.
     */
    public static File getCloudantStoreFile(Context context) {
        // getDir creates the folder if it is absent, with Android's "app_" name prefix.
        return context.getApplicationContext().getDir("cloudant", Context.MODE_PRIVATE);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Only SUCCESS yields true; every other status yields false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
