package de.pelrivo.webapp.library.utils;

/**
 * The app's own resources that the library shows; an app hands its own from
 * getResourceHelperInternal.
 */
public abstract class ResourceHelper {

    public abstract int getNotificationLargeIcon();

    public abstract int getNotificationSmallIcon();
}
