/*
 * Plays a video stream, optionally with a playlist, full screen through the shared Player
 * singleton, using the stream URL, title, subtitle, tracking settings and play bundle read from
 * intent extras in onCreate. Each onStart binds the player service, attaches the PlayerView and
 * posts a runnable that polls until the service is bound. The runnable then registers this
 * activity as a listener and passes a PlayerPlayData to playStream. onStop saves the current
 * position in pausedAt, pauses, unregisters, unbinds and cancels the runnable, so the next onStart
 * resumes from that position. Device rotation and the fullscreen button both request sensor
 * landscape or sensor portrait, and stream completion finishes the activity.
 */
package de.pelrivo.webapp.library.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.ui.PlayerView;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.OrientationManager;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives the Player's stream and video callbacks only between the runnable's registration and
 * onStop's unregistration, and receives orientation callbacks from OrientationManager from
 * onCreate until onDestroy disables it.
 */
public class FullscreenVideoPlayerActivity extends AppCompatActivity implements ExoPlayerService.ExoVideoPlayerListener, ExoPlayerService.ExoPlayerListener, OrientationManager.OrientationChangeListener {
    private static final String TAG = FullscreenVideoPlayerActivity.class.getSimpleName();
    /**
     * Assigned in onStart and set to null in onDestroy; onStop and onDestroy call through it, so
     * both depend on onStart having run first.
     */
    private Player player;

    private PlayerView playerView;

    /**
     * Filled from the "streamURL" extra, or from "videoURL" when that extra is null or empty.
     */
    private String mStreamURL;

    private String mTitle;

    private Handler mHandler;

    private String mTrackingTitle;

    private String mIVWCategory;

    private String mMatomoParams;

    private String mQuantumParams;

    /**
     * A copy of the first Bundle in the "playBundle" list extra, passed into MetaData; it stays
     * null when the list is missing or empty.
     */
    private Bundle playBundle;

    /**
     * Start position for every play request: 0 after onCreate, then the last position saved by
     * onStop, onStreamPause or onStreamError.
     */
    private long pausedAt;

    /**
     * Holds the result of bindService from onStart, so that onStop unbinds only a binding that
     * actually succeeded.
     */
    private boolean serviceBinding = false;

    private boolean startVideoPlaybackOnResume = false;

    private String subtitleUrl;

    private String tag;

    /**
     * Starts as an empty list and is replaced only when a "playlist" extra is present, so the play
     * data never gets a null list from this field.
     */
    private List<PlaylistMediaItem> videoObjects = new ArrayList<>();

    /**
     * Kept in a field so the runnable can repost itself while it waits for the binding and so that
     * removeCallbacksAndMessages in onStop can cancel it.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Runs first from onStart and polls every 200 ms until the service is bound; onStop
            // clears the handler, so polling never outlives the visible activity.
            if(!Player.getInstance().isServiceBound()) {
                // retry until the player service is bound
                mHandler.postDelayed(runnable, 200);
            }else{
                // use application name as stream title
                String title = getString(R.string.app_name);

                // assign meta data
                Player.MetaData metaData = new Player.MetaData(mTitle, title, null, null, true, playBundle);

                // create tracking data object
                Player.TrackingData trackingData = new Player.TrackingData();

                // The same tracking title goes to both trackers; it may be null when the extra is
                // missing.
                trackingData.setAtinternetTitle(mTrackingTitle);
                trackingData.setFirebaseTitle(mTrackingTitle);
                // The IVW category is set only when it is non-empty, so a missing extra leaves the
                // TrackingData default in place.
                if(StringUtils.isNotEmpty(mIVWCategory)){
                    trackingData.setIvwCategory(mIVWCategory);
                }

                // Receives the tracking title, the video title and the application name used as
                // stream title.
                trackingData.setQuantyooTrackingData(new Player.QuantyooTrackingData(mTrackingTitle, mTitle, title, "", false));
                trackingData.setMatomoTrackingData(new Player.MatomoTrackingData(mMatomoParams));
                trackingData.setQuantumTrackingData(new Player.QuantumTrackingData(mQuantumParams));

                // Registered on every run and removed again in onStop, so each visible period has
                // exactly one registration.
                Player.getInstance().registerVideoListener(FullscreenVideoPlayerActivity.this);
                Player.getInstance().registerPlayerListener(FullscreenVideoPlayerActivity.this);

                // create Play Data object
                Player.PlayerPlayData playerPlayData = new Player.PlayerPlayData(
                        getApplicationContext(), mStreamURL, subtitleUrl, tag, true, metaData, trackingData,
                        new  Player.AdswizzConfig(),
                        pausedAt, -1, 1f, Integer.MIN_VALUE, videoObjects, startVideoPlaybackOnResume
                );
                // Only the first run after onCreate passes true; later runs after a stop and
                // restart pass false, while the value already handed to the play data stays true.
                startVideoPlaybackOnResume = false;

                // Runs on every bound pass, so each onStart, including one after a stop, sends a
                // fresh play request that starts at pausedAt.
                Player.getInstance().playStream(playerPlayData);
            }
        }
    };

    FrameLayout main_container;

    /**
     * Hides the next and previous buttons and shows fast-forward and rewind; it is called once
     * from onCreate, after the view has been found.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void showPlayerControls() {
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(true);
        playerView.setShowRewindButton(true);
    }

    /**
     * The toolbar navigation click and the home menu item both come here, so every back path stops
     * the stream before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        Player.getInstance().stopStream();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view to fullscreen layout
        setContentView(R.layout.activity_fullscreen);

        // The no-argument Handler uses the main thread's looper, so the runnable runs on the UI
        // thread together with the lifecycle methods.
        mHandler = new Handler();

        // use orientation listener
        OrientationManager orientationManager = OrientationManager.getInstance(this);
        // The singleton takes this activity as its listener and is disabled again in onDestroy.
        orientationManager.setOrientationChangedListener(this);
        orientationManager.enable();

        // video playback should start on resume
        startVideoPlaybackOnResume = true;
        // Start at the beginning; onStop, onStreamPause and onStreamError later overwrite this
        // with the current position.
        pausedAt = 0;

        // get player view
        playerView = findViewById(R.id.fullscreen_player_view);
        main_container = findViewById(R.id.fullscreen_main_container);

        // A request for fullscreen locks to sensor landscape, and leaving fullscreen locks to
        // sensor portrait; either way the device can still flip within that axis.
        playerView.setFullscreenButtonClickListener(isFullscreen -> {
            if(isFullscreen){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        });

        // Shows the toolbar while the playback controls are visible and hides it while they are
        // hidden, so the two appear and disappear together.
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                if(getSupportActionBar() != null){
                    if(visibility == View.VISIBLE){
                        getSupportActionBar().show();
                    }else{
                        getSupportActionBar().hide();
                    }
                }
            }
        });

        showPlayerControls();

        Toolbar toolbar = findViewById(R.id.fullscreen_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // read intent extras
        if(getIntent() != null && getIntent().getExtras() != null) {
            // get passed playlist
            if(getIntent().getExtras().getSerializable("playlist") != null){
                // Replaces the empty default only when the extra exists; the raw cast is
                // unchecked, so its elements are taken to be PlaylistMediaItem.
                videoObjects = (List) getIntent().getExtras().getSerializable("playlist");
            }
            // get stream URL
            mStreamURL = getIntent().getExtras().getString("streamURL");

            if(StringUtils.isEmpty(mStreamURL)){
                mStreamURL = getIntent().getExtras().getString("videoURL");
            }
            // get video title
            mTitle = getIntent().getExtras().getString("title");
            // get subtitle URL
            subtitleUrl = getIntent().getExtras().getString("subtitle");
            // get tracking title
            mTrackingTitle = getIntent().getExtras().getString("trackingTitle");

            // get ivw tracking config
            mIVWCategory = getIntent().getExtras().getString("trackingIVWCategory");

            // get matomo tracking config
            mMatomoParams = getIntent().getExtras().getString("matomoParameter");

            // get quantum tracking config
            mQuantumParams = getIntent().getExtras().getString("quantumCastParameter");

            // get tag
            tag = getIntent().getExtras().getString("tag");
            // Read from the Intent rather than from the extras Bundle; only the first element is
            // copied, and any further bundles are ignored.
            List<Bundle> receivedPlayBundle = (List) getIntent().getSerializableExtra("playBundle");
            if(receivedPlayBundle != null && receivedPlayBundle.size() > 0) {
                playBundle = new Bundle(receivedPlayBundle.get(0));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the player only for a non-audio stream type, so audio playback is left as it is
        // after this activity is gone.
        if(!Player.getInstance().isStreamTypeAudio()) {
            player.reset();
        }
        player = null;
        OrientationManager.getInstance(this).disable();
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {
        ExoPlayerService.ExoPlayerListener.super.onMediaItemTransition(mediaItem, mediaInfos);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is treated as back, but super still runs and its return value is passed
        // on.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onOrientationChanged(int orientation) {
        // Any other value, such as an undefined orientation, leaves the requested orientation
        // unchanged.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The position is read before pauseStream, so the next onStart's play request resumes
        // exactly where the user left off.
        pausedAt = Player.getInstance().getCurrentPosition();
        // pause stream for all stream types
        Player.getInstance().pauseStream();
        Player.getInstance().unregisterVideoListener(this);
        Player.getInstance().unregisterPlayerListener(this);
        // Unbind only if bindService in onStart reported success, and clear the flag so a second
        // onStop does not unbind again.
        if(serviceBinding) {
            player.unBindService(this);
            serviceBinding = false;
        }
        // Drops a pending or retrying runnable so it cannot start playback or register listeners
        // while stopped.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so immersive fullscreen is applied again each time the activity
        // returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // hide status bar with immersive mode
        // Keeps the screen on while the window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.videoplayer_statusbar));
    }

    @Override
    public void onStart() {
        super.onStart();

        // bind the player service
        player = Player.getInstance();
        // Binding starts here, but it may not be connected yet, which is why the runnable polls
        // isServiceBound.
        serviceBinding = player.bindService(this);

        // set toolbar title
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }

        // initialize the exoplayerview
        player.setup(this, playerView, null, C.CONTENT_TYPE_HLS);
        // The first check runs after 10 ms; if the service is not bound yet, the runnable retries
        // every 200 ms.
        mHandler.postDelayed(runnable, 10);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAudioTrackCreated(AudioTrack audioTrack) {

    }

    @Override
    public void onMetaDataUpdate(String key, String value) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onStreamBuffering() {

    }

    @Override
    public void onStreamComplete() {
        // Finishing leads to onStop, which saves the position and unbinds, and then to onDestroy,
        // which resets the player.
        finish();
    }

    @Override
    public void onStreamError(Exception e) {
        // Saves the position reached before the error, so a later onStart's play request resumes
        // from there.
        pausedAt = Player.getInstance().getCurrentPosition();
    }

    @Override
    public void onStreamStart() {

    }

    @Override
    public void onStreamStop() {

    }

    @Override
    public void onStreamPause() {
        // Keeps pausedAt current when a pause comes from the player itself, for example from its
        // controls, rather than from onStop.
        pausedAt = Player.getInstance().getCurrentPosition();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }
}
