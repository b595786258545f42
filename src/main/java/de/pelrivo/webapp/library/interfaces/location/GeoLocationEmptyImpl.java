/*
 * Inactive implementation of GeoLocationInterface: it declares a zero-length array of manifest
 * location permissions and init does nothing. isLocationServicesEnabled uses the interface
 * default, and getPositionLatLng never calls the given listeners.
 */
package de.pelrivo.webapp.library.interfaces.location;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class GeoLocationEmptyImpl implements GeoLocationInterface {

    @Override
    public String[] getManifestLocationPermissions() {
        return new String[0];
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isLocationServicesEnabled() {
        return GeoLocationInterface.super.isLocationServicesEnabled();
    }

    @Override
    public void getPositionLatLng(
            Activity activity,
            GeoPosListeners geoPosListeners,
            Bundle extras
    ) {

    }
}
