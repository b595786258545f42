/*
 * Keeps a static on/off switch for the cast feature, off until enableCastFeature sets it.
 */
package de.pelrivo.chromecast;

public class KonsoleCast {

    private static boolean castFeatureEnabled = false;

    public static void enableCastFeature(boolean enable) {
        castFeatureEnabled = enable;
    }
}
