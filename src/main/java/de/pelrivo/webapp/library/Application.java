/*
 * Starts the library's shared services when the app process starts, and asks the concrete app
 * subclass for its resource and UI helpers, first-start defaults and upload service. onCreate is
 * the whole path: it publishes the instance and resource helper statically, builds the config and
 * tracker, and creates the media notification channel. It then runs the app's hooks before it
 * initialises timers, users and the media notification. Other code reaches this state through the
 * static getters, which return null before onCreate has run.
 */
package de.pelrivo.webapp.library;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.tracking.QuantyooTracker;
import de.pelrivo.webapp.library.user.UserManager;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.UIHelper;

/**
 * Base of the app's Application: sets the library's parts going and asks the app for its own.
 */
public abstract class Application extends android.app.Application {

    /**
     * The channel MediaNotification posts to.
     */
    public static final String MEDIA_NOTIFICATION_CHANNEL_ID = "10001";

    /**
     * Set in onCreate; until then getInstance returns null, and Player reads it to reach the
     * tracking module.
     */
    private static Application instance;
    /**
     * Static so library code can reach the app's resources without holding the Application; it is
     * filled from getResourceHelperInternal in onCreate.
     */
    private static ResourceHelper resourceHelper;

    protected AppConfig mAppConfig;
    private UIHelper uiHelper;
    private QuantyooTracker quantyooTracker;

    public static Application getInstance() {
        return instance;
    }

    public static ResourceHelper getResourceHelper() {
        return resourceHelper;
    }

    public AppConfig getAppConfig() {
        return mAppConfig;
    }

    public QuantyooTracker getQuantyooTracker() {
        return quantyooTracker;
    }

    /**
     * Default values on the app's first start.
     */
    protected abstract void firstAppStartSettings();

    public abstract String getApplicationID();

    protected abstract void initUploadService();

    protected abstract ResourceHelper getResourceHelperInternal();

    protected abstract UIHelper getUiHelperInternal();

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else, so anything started further down that calls getInstance
        // finds this object.
        instance = this;

        mAppConfig = new AppConfig(getApplicationContext());
        resourceHelper = getResourceHelperInternal();
        uiHelper = getUiHelperInternal();
        // The UserManager singleton is handed to the tracker here, before UserManager's own init
        // call near the end of this method.
        quantyooTracker = new QuantyooTracker(UserManager.getInstance());

        // Notification channels exist from Android 8.0 (API 26) on, and older versions post
        // without one, so the step is skipped there; low importance shows the channel's
        // notifications without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MEDIA_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.player_notification_title), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Analytics first, so the first start's tracking choice reaches an initialised module.
        if (this instanceof ATInternetModuleInterface) {
            ((ATInternetModuleInterface) this).initATInternetModule();
        }

        // The subclass hooks run after the fields above and the tracking module are set up, and
        // before the timer, user and notification managers are initialised.
        firstAppStartSettings();
        initUploadService();

        // These three are initialised last, each with the application context.
        TimerManager.init(getApplicationContext());
        UserManager.getInstance().init(getApplicationContext());
        MediaNotification.getInstance().with(getApplicationContext());
    }
}
