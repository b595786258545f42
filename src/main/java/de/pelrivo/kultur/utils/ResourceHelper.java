/*
 * Points the library's two notification icon getters at this app's own large and small
 * notification drawables.
 */
package de.pelrivo.kultur.utils;

import de.pelrivo.kultur.R;

public class ResourceHelper extends de.pelrivo.webapp.library.utils.ResourceHelper {

    @Override
    public int getNotificationLargeIcon() {
        return R.drawable.ic_notification_large;
    }

    @Override
    public int getNotificationSmallIcon() {
        return R.drawable.ic_notification_small;
    }
}
