/*
 * Declares an app's location integration: manifest permissions, set-up, and a position lookup that
 * reports to a GeoPosListeners; location services count as off unless overridden.
 */
package de.pelrivo.webapp.library.interfaces.location;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The app's location integration.
 */
public interface GeoLocationInterface {

    String[] getManifestLocationPermissions();

    void init(Context context);

    default boolean isLocationServicesEnabled() {
        return false;
    }

    void getPositionLatLng(Activity activity, GeoPosListeners geoPosListeners, Bundle extras);
}
