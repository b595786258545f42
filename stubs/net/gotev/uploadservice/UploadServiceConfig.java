/*
 * Stand-in for net.gotev:uploadservice's UploadServiceConfig (the version served, 3.3, lacks it).
 * It keeps what the app initialises it with.
 */
package net.gotev.uploadservice;

import android.app.Application;

public class UploadServiceConfig {

    private static Application context;
    private static String defaultNotificationChannel;
    private static boolean debug;

    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.context = context;
        UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
        UploadServiceConfig.debug = debug;
    }
}
