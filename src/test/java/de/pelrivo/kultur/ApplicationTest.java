/*
 * Checks what the Application sets up on a first start: the app config, the push subscription, the
 * first-start flag, analytics, a notification channel and the timer. It then checks that a
 * do-not-track choice survives a second onCreate.
 */
package de.pelrivo.kultur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.atinternet.tracker.Privacy;
import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.analytics_atinternet.AnalyticsATInternetManager;
import de.pelrivo.kultur.utils.RBBKulturAppConfig;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void firstStartSetsDefaultsAndASecondStartKeepsTheChoice() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Runs the work that onCreate posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.getAppConfig() instanceof RBBKulturAppConfig);
        // Reads the push client's private subscribedChannels set by reflection; it must hold
        // "DEF".
        assertTrue(ReflectionHelpers.<Set<String>>getField(BreakingPush.getInstance(), "subscribedChannels").contains("DEF"));
        assertTrue(SettingsHelper.contains(app, "pref_key_first_start"));
        assertTrue(AnalyticsATInternetManager.getInstance().isInitialized());
        // Tracking starts opted in on a first start with no user choice.
        assertEquals("optin", Privacy.getVisitorModeString());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("10001"));
        assertNotNull(TimerManager.getInstance());

        // The user opts out; a later start must not switch tracking back on.
        app.setDoNotTrack(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Calling onCreate again stands for the next start on the same stored settings. It must
        // keep the opt-out instead of applying the first-start defaults again.
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("optout", Privacy.getVisitorModeString());
        assertTrue(app.getDoNotTrack(app));
    }
}
