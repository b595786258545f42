/*
 * Runs a sleep timer for the audio player. setPlayerTimer schedules a one-shot task on a
 * java.util.Timer thread and stores the end time in milliseconds, with the state "ELAPSING", in
 * settings. When the task fires it posts to the main thread, which notifies the web layer and
 * pauses playback. init must run before getInstance, which throws otherwise; init also deletes any
 * stored end time left from a previous run. clean cancels the timer thread and any queued
 * main-thread work and drops the instance, so init must be called again before further use.
 */
package de.pelrivo.webapp.library.timer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class TimerManager {

    /**
     * Settings key holding the timer's wall-clock end time in milliseconds.
     */
    public static final String SLEEP_TIMER_KEY = "player.sleep.time";
    /**
     * Settings key holding "ELAPSING" while a timer runs and "NO_TIMER" once it is removed or has
     * fired.
     */
    public static final String SLEEP_TIMER_STATE = "player.sleep.timer.state";

    private static final String TAG = "TimerManager";
    /**
     * A fresh instance replaces this one on every init call.
     */
    private static TimerManager instance;
    private final Context appContext;
    private final Timer timer;

    /**
     * Bound to the main looper, so the pause and notification work runs on the UI thread rather
     * than on the timer thread.
     */
    private final Handler timerHandler;
    /**
     * The currently scheduled task, if any; setPlayerTimer cancels and replaces it, and
     * removePlayerTimer cancels it.
     */
    private TimerTask timerTask = null;

    //sleep timer
    private TimerManager(Context context) {
        this.appContext = context;
        timerHandler = new Handler(this.appContext.getMainLooper());

        timer = new Timer("player-timer");
        timerTask = null;
    }

    public static void clean() {
        if (instance != null) {
            instance.timerHandler.removeCallbacksAndMessages(null);
            if (instance.timer != null) {
                instance.timer.cancel();
            }
            instance = null;
        }
    }

    public static TimerManager getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("TimerManager is not initialized");
        }
        return instance;
    }

    public static void init(Context context) {
        instance = new TimerManager(context);
        instance.removeTimerFromSharedPrefs(context);
    }

    /**
     * Runs on the main thread when the timer fires. It tells the web page first, then clears the
     * stored timer. If the player service is bound it pauses through the Player, and only when
     * something is playing. Otherwise it broadcasts the pause action to this package and stops
     * metadata, state updates and the notification's play state itself.
     */
    private void pausePlayerAndNotifyWeb() {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage("ELAPSED", 0);
        }
        removePlayerTimer(appContext);

        if (Player.getInstance().isServiceBound()) {
            if (Player.getInstance().isPlaying()) {
                Player.getInstance().pauseStream();
            }
        } else {
            Intent pauseIntent = new Intent(ExoPlayerService.ACTION_PAUSE);
            pauseIntent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(pauseIntent);
            Player.getInstance().stopMetaDataHandler();
            PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(appContext);
            MediaNotification.getInstance().updateForNotificationPlayStop(false);
        }
    }

    public long getTimerFromSharedPrefs(Context context) {
        return SettingsHelper.getLong(context, SLEEP_TIMER_KEY);
    }

    public boolean isPlayerTimerActive(Context context) {
        long timerTime = SettingsHelper.getLong(context, SLEEP_TIMER_KEY);
        // Both conditions must hold: the end time lies in the future and the state reads ELAPSING.
        // An unset state defaults to NO_TIMER and so reads as inactive.
        boolean foundTimer = ((timerTime - System.currentTimeMillis()) > 0);
        boolean timerNotStopped = StringUtils.equalsIgnoreCase(SettingsHelper.getString(context, SLEEP_TIMER_STATE, "NO_TIMER"), "ELAPSING");
        return foundTimer && timerNotStopped;
    }

    public boolean isTimerSet(Context context) {
        // True as long as the key exists, even when its end time has already passed.
        boolean timerSet = SettingsHelper.contains(context, SLEEP_TIMER_KEY);
        Log.d(TAG, "isTimerSet? :: " + timerSet);

        return timerSet;
    }

    public void removePlayerTimer(Context context) {
        // Cancelling the task before it runs prevents the pause; the timer thread itself keeps
        // running for later timers.
        if (timerTask != null){
            timerTask.cancel();
        }
        removeTimerFromSharedPrefs(context);
        SettingsHelper.set(context, TimerManager.SLEEP_TIMER_STATE, "NO_TIMER");
    }

    public void removeTimerFromSharedPrefs(Context context) {
        SettingsHelper.delete(context, SLEEP_TIMER_KEY);
    }

    /**
     * Add sleep timer for the audio player
     *
     * @param delay sleep time in seconds
     */
    public void setPlayerTimer(Context context, int delay) {
        Log.d(TAG, "setPlayerTimer :: " + delay);

        // A zero or negative delay returns early and leaves any existing timer untouched.
        if (delay <= 0) {
            return;
        }
        // Only one sleep timer exists at a time, so a new call replaces the previous one.
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Drops any earlier pause still queued on the main thread, so at most one pause is
                // pending.
                timerHandler.removeCallbacksAndMessages(null);
                timerHandler.post(() -> {
                    pausePlayerAndNotifyWeb();
                });
            }
        };
        // Converts seconds to milliseconds with a long multiply, so large delays do not overflow
        // int; a delay of 90 gives now + 90000 ms.
        long timeTill = System.currentTimeMillis() + (delay * 1000L);
        Date date = new Date(timeTill);
        timer.schedule(timerTask, date);
        setTimerInSharePrefs(context, timeTill);

        SettingsHelper.set(context, SLEEP_TIMER_STATE, "ELAPSING");
    }

    public void setTimerInSharePrefs(Context context, long timeTill) {
        Log.d(TAG, "setTimerInSharePrefs :: " + timeTill);
        SettingsHelper.set(context, SLEEP_TIMER_KEY, timeTill);
    }

}
