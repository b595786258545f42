package de.pelrivo.webapp.library.utils;

import android.content.Context;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;

public class AnalyticsHelper {

    /**
     * Hands the do-not-track choice to the app's analytics module, if it has one.
     */
    public static void setDoNotTrack(boolean doNotTrack, Application app, Context context) {
        if (app instanceof ATInternetModuleInterface) {
            ((ATInternetModuleInterface) app).setDoNotTrack(context, doNotTrack);
        }
    }
}
