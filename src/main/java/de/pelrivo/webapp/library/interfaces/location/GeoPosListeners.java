package de.pelrivo.webapp.library.interfaces.location;

/**
 * Receives the position that GeoLocationInterface.getPositionLatLng finds.
 */
public interface GeoPosListeners {

    void onPositionFound(double latitude, double longitude);

    void onPositionError(String message);
}
