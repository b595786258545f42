/*
 * Wires one ExoPlayer to one MediaSessionCompat and to app listeners. Player events pass through
 * playerEventListener, which fans them out to the listener lists. After each batch, onEvents
 * rewrites the session's playback state and decides the foreground state. Session controls,
 * media-button intents and the pause broadcast all act on the same player. isBound, isStarted,
 * isForeground and notificationBuilder together decide when the service stops itself. The player
 * and session exist only between onCreate and onDestroy, so getPlayer and getMediaSessionToken are
 * valid only in that window.
 */
package com.pelrivo.media.library.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import de.pelrivo.webapp.library.player.notification.MediaNotification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Bound service that owns the app's ExoPlayer and its MediaSessionCompat. The binder hands out the
 * service itself. The player's events reach the registered {@link ExoPlayerListener}s and
 * {@link ExoVideoPlayerListener}s on the main thread.
 * <p>
 * Notification buttons send media-button intents through androidx.media's MediaButtonReceiver,
 * which starts this service (it needs an intent-filter for android.intent.action.MEDIA_BUTTON);
 * the key event goes to the session's callback, which controls the player.
 * <p>
 * While playback runs the service starts itself, so it outlives its clients; it then receives the
 * package broadcasts {@link #ACTION_PAUSE} and {@link #ACTION_METADATA_UPDATE}.
 */
public class ExoPlayerService extends Service {

    /**
     * Also used as the media session's tag in onCreate.
     */
    private static final String TAG = "ExoPlayerService";

    /**
     * Package broadcast that pauses playback (sent by the sleep timer while the service is not bound).
     */
    public static final String ACTION_PAUSE = "com.pelrivo.mediaplayer.state.pause";

    /**
     * Package broadcast with the extras metaTitle, metaArtist and metaCover that become the
     * session's metadata (sent by MediaNotification while the service is not bound).
     */
    public static final String ACTION_METADATA_UPDATE = "com.pelrivo.mediasession.metadata.update";

    /**
     * Advertised in every playback state, whatever the playlist or the current state allows.
     */
    private static final long SESSION_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_FAST_FORWARD
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SEEK_TO;

    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write lets a listener remove itself inside a dispatch loop. Each loop iterates over
     * a snapshot.
     */
    private final List<ExoPlayerListener> playerListeners = new CopyOnWriteArrayList<>();
    private final List<ExoVideoPlayerListener> videoListeners = new CopyOnWriteArrayList<>();

    /**
     * Created in onCreate and released in onDestroy.
     */
    private ExoPlayer player;
    private MediaSessionCompat mediaSession;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * isBound is set by onBind and cleared by onUnbind. isStarted records a start through
     * startService or onStartCommand, and isForeground records whether startForeground is in
     * effect.
     */
    private boolean isBound = false;
    private boolean isStarted = false;
    private boolean isForeground = false;

    /**
     * Callbacks of the player's state. All are called on the main thread.
     */
    public interface ExoPlayerListener {

        /**
         * media3 1.4 does not hand out the AudioTrack it creates, so this is never called.
         */
        default void onAudioTrackCreated(AudioTrack audioTrack) {
        }

        /**
         * Timed metadata of the stream: the ICY title under key "StreamTitle".
         */
        void onMetaDataUpdate(String key, String value);

        void onStreamBuffering();

        void onStreamComplete();

        void onStreamError(Exception e);

        void onStreamStart();

        void onStreamStop();

        void onStreamPause();

        default void onMediaItemTransition(MediaItem mediaItem, MediaInfos mediaInfos) {
        }
    }

    /**
     * Callbacks of the video output. All are called on the main thread.
     */
    public interface ExoVideoPlayerListener {

        void onRenderedFirstFrame();

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * Where a media item transition left the playlist.
     */
    public static class MediaInfos {

        /** Index of the new current item. */
        public final int mediaItemIndex;
        /** Number of items in the playlist. */
        public final int mediaItemCount;
        /** One of media3's Player.MEDIA_ITEM_TRANSITION_REASON_* values. */
        public final int reason;

        /**
         * Built in onMediaItemTransition from the player's index and count at the time of the
         * callback.
         */
        public MediaInfos(int mediaItemIndex, int mediaItemCount, int reason) {
            this.mediaItemIndex = mediaItemIndex;
            this.mediaItemCount = mediaItemCount;
            this.reason = reason;
        }
    }

    /**
     * Metadata for the media session (what lock screen, car and watch show).
     */
    public static class MediaMetadata {

        public final String title;
        public final String artist;
        public final String coverURL;
        public final Bitmap coverBitmap;
        public final Bitmap defaultCoverBitmap;
        public final boolean useDefaultCover;

        /**
         * @param coverBitmap        the cover image; null falls back to defaultCoverBitmap
         * @param defaultCoverBitmap the app's artwork
         * @param useDefaultCover    true shows defaultCoverBitmap even when a cover is given
         */
        public MediaMetadata(String title, String artist, String coverURL, Bitmap coverBitmap,
                             Bitmap defaultCoverBitmap, boolean useDefaultCover) {
            this.title = title;
            this.artist = artist;
            this.coverURL = coverURL;
            this.coverBitmap = coverBitmap;
            this.defaultCoverBitmap = defaultCoverBitmap;
            this.useDefaultCover = useDefaultCover;
        }

        /**
         * Title and artist go under both the plain and the display keys. The cover URI is added
         * only when it is non-empty.
         */
        MediaMetadataCompat toMediaMetadataCompat() {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);
            if (StringUtils.isNotEmpty(coverURL)) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, coverURL);
            }
            // Example: when useDefaultCover is false and coverBitmap is null, the default is used.
            // When both bitmaps are null, no artwork bitmap is put.
            Bitmap tmpCover = (useDefaultCover || coverBitmap == null) ? defaultCoverBitmap : coverBitmap;
            if (tmpCover != null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, tmpCover);
            }
            return builder.build();
        }
    }

    /**
     * Returns the service object itself, so it only works for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (ACTION_PAUSE.equals(intent.getAction())) {
                Log.d(TAG, "pause broadcast received");
                // The pause goes through onPlayWhenReadyChanged to onStreamPause. onEvents then
                // updates the session and drops the foreground state.
                player.pause();
            } else if (ACTION_METADATA_UPDATE.equals(intent.getAction())) {
                // The broadcast carries no bitmaps, so the session only gets a cover URI and no
                // artwork bitmap.
                updateMediaMetadata(new MediaMetadata(intent.getStringExtra("metaTitle"),
                        intent.getStringExtra("metaArtist"), intent.getStringExtra("metaCover"),
                        null, null, false));
            }
        }
    };

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only ACTION_DOWN is acted on, so a press and its release trigger one action.
            // Unlisted keys return false.
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    onPlay();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    onPause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    onStop();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    onRewind();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    onFastForward();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    onSkipToPrevious();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    onSkipToNext();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onPlay() {
            // With an empty playlist, play does nothing.
            if (player.getMediaItemCount() == 0) {
                return;
            }
            // IDLE, after a stop or an error, needs prepare before play can start. ENDED seeks
            // back to the current item's default position so that play restarts it.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekToDefaultPosition();
            }
            player.play();
        }

        @Override
        public void onPause() {
            player.pause();
        }

        @Override
        public void onStop() {
            // The stop leaves the player IDLE without an error, so onPlaybackStateChanged reports
            // onStreamStop and may end the service.
            player.stop();
        }

        @Override
        public void onRewind() {
            // Uses the player's default seek increments, because the builder in onCreate sets
            // none.
            player.seekBack();
        }

        @Override
        public void onFastForward() {
            player.seekForward();
        }

        @Override
        public void onSkipToPrevious() {
            // Does nothing when there is no previous or next item.
            player.seekToPreviousMediaItem();
        }

        @Override
        public void onSkipToNext() {
            player.seekToNextMediaItem();
        }

        @Override
        public void onSeekTo(long pos) {
            player.seekTo(pos);
        }
    };

    private final Player.Listener playerEventListener = new Player.Listener() {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_BUFFERING) {
                for (ExoPlayerListener tmpListener : playerListeners) {
                    tmpListener.onStreamBuffering();
                }
            } else if (playbackState == Player.STATE_ENDED) {
                for (ExoPlayerListener tmpListener : playerListeners) {
                    tmpListener.onStreamComplete();
                }
            } else if (playbackState == Player.STATE_IDLE && player.getPlayerError() == null) {
                // An error also ends in IDLE; that one is reported by onPlayerError only.
                for (ExoPlayerListener tmpListener : playerListeners) {
                    tmpListener.onStreamStop();
                }
                stopSelfIfUnused();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Only the start of playback is handled here. Pauses come from onPlayWhenReadyChanged,
            // and ends or stops come from onPlaybackStateChanged.
            if (isPlaying) {
                // Started before the session goes active, so playback can continue after the
                // clients unbind.
                startSelf();
                mediaSession.setActive(true);
                for (ExoPlayerListener tmpListener : playerListeners) {
                    tmpListener.onStreamStart();
                }
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            int tmpState = player.getPlaybackState();
            // A playWhenReady drop counts as a pause only in READY or BUFFERING. In IDLE or ENDED
            // it is not reported.
            if (!playWhenReady && (tmpState == Player.STATE_READY || tmpState == Player.STATE_BUFFERING)) {
                for (ExoPlayerListener tmpListener : playerListeners) {
                    tmpListener.onStreamPause();
                }
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            Log.e(TAG, "player error", error);
            for (ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onStreamError(error);
            }
        }

        @Override
        public void onMetadata(@NonNull Metadata metadata) {
            // Only IcyInfo entries with a title are forwarded, all under "StreamTitle". Every
            // other entry type is ignored.
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry tmpEntry = metadata.get(i);
                if (tmpEntry instanceof IcyInfo) {
                    IcyInfo tmpIcy = (IcyInfo) tmpEntry;
                    if (tmpIcy.title != null) {
                        fireMetaDataUpdate("StreamTitle", tmpIcy.title);
                    }
                }
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            for (ExoVideoPlayerListener tmpListener : videoListeners) {
                tmpListener.onRenderedFirstFrame();
            }
        }

        @Override
        public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
            for (ExoVideoPlayerListener tmpListener : videoListeners) {
                tmpListener.onVideoSizeChanged(videoSize.width, videoSize.height,
                        videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            MediaInfos tmpInfos = new MediaInfos(player.getCurrentMediaItemIndex(), player.getMediaItemCount(), reason);
            for (ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onMediaItemTransition(mediaItem, tmpInfos);
            }
        }

        @Override
        public void onEvents(@NonNull Player eventPlayer, @NonNull Player.Events events) {
            // onEvents follows the individual callbacks of a batch, so the session state and the
            // foreground state reflect the player's final state.
            updatePlaybackState();
            updateForeground();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The player must exist before the session, because updatePlaybackState reads from it.
        player = new ExoPlayer.Builder(this).build();
        player.addListener(playerEventListener);

        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setCallback(sessionCallback);
        // Publishes an initial STOPPED state with the actions before any client connects.
        updatePlaybackState();

        IntentFilter tmpFilter = new IntentFilter();
        tmpFilter.addAction(ACTION_PAUSE);
        tmpFilter.addAction(ACTION_METADATA_UPDATE);
        // RECEIVER_NOT_EXPORTED, available from Android 13, keeps other apps from reaching the
        // receiver. Older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packageReceiver, tmpFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(packageReceiver, tmpFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        // With no client left, the service ends unless it is playing or has a notification.
        stopSelfIfUnused();
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every start command, so startSelf does not issue a second startService.
        isStarted = true;
        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // MediaButtonReceiver starts this service as a foreground service.
            if (notificationBuilder == null) {
                // Falls back to MediaNotification's builder when none was set. If that is also
                // null, the service does not enter the foreground.
                notificationBuilder = MediaNotification.getInstance().getNotificationBuilder();
            }
            if (notificationBuilder != null) {
                // A service started as a foreground service must call startForeground soon after
                // the start, or the platform stops it.
                startForeground(MediaNotification.getInstance().getNotficationID(), notificationBuilder.build());
                isForeground = true;
            }
            // Handed straight to the session's callback instead of MediaButtonReceiver.handleIntent,
            // which goes through the platform session's binder (dropped on a host without a media
            // session service, such as Robolectric). Buttons the platform routes to the session
            // reach the same onMediaButtonEvent, so each press is handled once.
            sessionCallback.onMediaButtonEvent(intent);
            updateForeground();
        }
        // After the process is killed, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver goes first, so a late broadcast cannot reach the released player. The
        // session is deactivated before release, and the listener is removed before the player is
        // released.
        unregisterReceiver(packageReceiver);
        if (isForeground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            isForeground = false;
        }
        mediaSession.setActive(false);
        mediaSession.release();
        player.removeListener(playerEventListener);
        player.release();
        playerListeners.clear();
        videoListeners.clear();
        super.onDestroy();
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSession.getSessionToken();
    }

    public void addPlayerListener(ExoPlayerListener listener) {
        // Null and duplicate listeners are ignored, so each listener gets an event once.
        if (listener != null && !playerListeners.contains(listener)) {
            playerListeners.add(listener);
        }
    }

    public void removePlayerListener(ExoPlayerListener listener) {
        playerListeners.remove(listener);
    }

    public void addVideoPlayerListener(ExoVideoPlayerListener listener) {
        if (listener != null && !videoListeners.contains(listener)) {
            videoListeners.add(listener);
        }
    }

    public void removeVideoPlayerListener(ExoVideoPlayerListener listener) {
        videoListeners.remove(listener);
    }

    public void updateMediaMetadata(MediaMetadata data) {
        if (data == null) {
            return;
        }
        mediaSession.setMetadata(data.toMediaMetadataCompat());
    }

    /**
     * The notification shown while playback runs; null forgets it.
     */
    public void updateNotificationBuilder(NotificationCompat.Builder builder) {
        // A null builder lets updateForeground leave the foreground. Afterwards, stopSelfIfUnused
        // can end the service at its next check.
        notificationBuilder = builder;
        updateForeground();
    }

    private void fireMetaDataUpdate(String key, String value) {
        for (ExoPlayerListener tmpListener : playerListeners) {
            tmpListener.onMetaDataUpdate(key, value);
        }
    }

    private boolean isPlaybackActive() {
        int tmpState = player.getPlaybackState();
        // True only while the player wants to play and is READY or BUFFERING. Paused, ended and
        // idle all count as inactive.
        return player.getPlayWhenReady() && (tmpState == Player.STATE_READY || tmpState == Player.STATE_BUFFERING);
    }

    /**
     * Started (not only bound) while playing, so playback outlives the clients.
     */
    private void startSelf() {
        if (isStarted) {
            return;
        }
        try {
            // From Android 8, startService from the background throws IllegalStateException.
            startService(new Intent(this, ExoPlayerService.class));
            isStarted = true;
        } catch (IllegalStateException e) {
            // not allowed from the background; the bound clients keep the service alive
            Log.w(TAG, "startService not allowed", e);
        }
    }

    /**
     * Without a client, without playback and without a notification whose buttons could resume
     * it, the service ends.
     */
    private void stopSelfIfUnused() {
        // All three must hold. A bound client, active playback or a kept notification each keeps
        // the service running.
        if (!isBound && !isPlaybackActive() && notificationBuilder == null) {
            isStarted = false;
            stopSelf();
        }
    }

    private void updateForeground() {
        if (isPlaybackActive() && notificationBuilder != null) {
            // Called again for each event batch while active, which reposts the notification from
            // the current builder.
            startForeground(MediaNotification.getInstance().getNotficationID(), notificationBuilder.build());
            isForeground = true;
        } else if (isForeground) {
            // The notification stays; MediaNotification updates or hides it.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            isForeground = false;
        }
    }

    private void updatePlaybackState() {
        int tmpState;
        PlaybackException tmpError = player.getPlayerError();
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                // Buffering while paused is shown as PAUSED, not BUFFERING.
                tmpState = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_READY:
                tmpState = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                tmpState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case Player.STATE_IDLE:
            default:
                // IDLE is reported as ERROR only while the player holds an error. Its message is
                // attached below.
                tmpState = tmpError != null ? PlaybackStateCompat.STATE_ERROR : PlaybackStateCompat.STATE_STOPPED;
                break;
        }
        PlaybackStateCompat.Builder tmpBuilder = new PlaybackStateCompat.Builder()
                .setActions(SESSION_ACTIONS)
                .setState(tmpState, player.getCurrentPosition(),
                        player.isPlaying() ? player.getPlaybackParameters().speed : 0f);
        if (tmpError != null) {
            tmpBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, tmpError.getMessage());
        }
        mediaSession.setPlaybackState(tmpBuilder.build());
    }
}
