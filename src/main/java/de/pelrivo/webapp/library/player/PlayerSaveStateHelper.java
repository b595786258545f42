package de.pelrivo.webapp.library.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.pelrivo.webapp.library.utils.SettingsHelper;

/**
 * Keeps the state of the playing stream saved in the settings: URL and title when it starts,
 * then its position every few seconds while it plays.
 */
public class PlayerSaveStateHelper {

    private static final String TAG = "PlayerSaveStateHelper";

    private static final String KEY_URL = "player.state.url";
    private static final String KEY_TITLE = "player.state.title";
    private static final String KEY_POSITION = "player.state.position";
    private static final String KEY_PLAYING = "player.state.playing";

    private static final long UPDATE_INTERVAL_MS = 5000;

    private static PlayerSaveStateHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context appContext;
    private boolean isUpdating = false;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            saveState(appContext);
            handler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS);
        }
    };

    private PlayerSaveStateHelper() {
    }

    public static PlayerSaveStateHelper getInstance() {
        if (instance == null) {
            instance = new PlayerSaveStateHelper();
        }
        return instance;
    }

    /**
     * Saves the stream and keeps its position saved until {@link #stopPlayerStateUpdate}.
     */
    public void startPlayerStateUpdate(Context context, String url, String title) {
        Log.d(TAG, "startPlayerStateUpdate :: " + url);
        appContext = context.getApplicationContext();
        handler.removeCallbacks(updateRunnable);
        SettingsHelper.set(appContext, KEY_URL, url);
        SettingsHelper.set(appContext, KEY_TITLE, title);
        SettingsHelper.set(appContext, KEY_PLAYING, true);
        isUpdating = true;
        updateRunnable.run();
    }

    /**
     * Saves the last position and ends the periodic updates; the stream counts as not playing.
     */
    public void stopPlayerStateUpdate(Context context) {
        handler.removeCallbacks(updateRunnable);
        if (isUpdating) {
            saveState(context);
        }
        isUpdating = false;
        SettingsHelper.set(context, KEY_PLAYING, false);
    }

    private void saveState(Context context) {
        // Without the bound service the player's position is not known; the last saved one stays.
        if (Player.getInstance().isServiceBound()) {
            SettingsHelper.set(context, KEY_POSITION, Player.getInstance().getCurrentPosition());
        }
    }
}
