/*
 * Drives playback through a bound ExoPlayerService: bindService connects, setup attaches the view,
 * playStream loads media items built from a PlayerPlayData and starts the service's ExoPlayer, and
 * reset tears it all down. Events from the service arrive at one private listener, which updates
 * tracking, the saved-state helper and the notification, then passes each event on to the
 * registered listeners. The current PlayerPlayData, the bound service and the tracking flags are
 * state that playStream, reset and the service callbacks all read and write. getInstance creates
 * the single instance lazily, without locking.
 */
package de.pelrivo.webapp.library.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's player: binds {@link ExoPlayerService} and plays streams with its ExoPlayer. For
 * streams other than the fullscreen video it keeps {@link MediaNotification} in step, and it
 * reports media start and stop to AT Internet when the app implements
 * {@link ATInternetModuleInterface}. Used on the main thread.
 */
public class Player {

    private static final String TAG = "Player";

    /**
     * ICY key whose value ("Artist - Title" or a plain title) becomes the stream's metadata.
     */
    private static final String META_KEY_STREAM_TITLE = "StreamTitle";

    /**
     * Created on the first getInstance call; this one object holds the binding and both listener
     * lists for the process.
     */
    private static Player instance;

    /**
     * Copy-on-write lists, so a listener may register or unregister itself while an event is
     * passed on; each loop iterates a snapshot.
     */
    private final List<ExoPlayerService.ExoPlayerListener> playerListeners = new CopyOnWriteArrayList<>();
    private final List<ExoPlayerService.ExoVideoPlayerListener> videoListeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so postMetaDataUpdate's runnables run on the main thread; each new
     * post and stopMetaDataHandler clear whatever is still queued.
     */
    private final Handler metaDataHandler = new Handler(Looper.getMainLooper());

    /**
     * The application context from bindService or setup; while it is null the saved-state helper
     * is skipped.
     */
    private Context appContext;
    /**
     * Non-null only between onServiceConnected and detachService; while it is null the public
     * methods do nothing or return a fallback such as false, null or lastPosition.
     */
    private ExoPlayerService service;
    /**
     * Null for audio; whichever of setup and onServiceConnected runs second hands this view the
     * service's player.
     */
    private PlayerView playerView;
    /**
     * Set by setup and cleared by reset; it is only read back through isPlayerSetupDone.
     */
    private boolean isSetupDone = false;
    /**
     * The data of the last playStream call, null before the first call and after reset; the
     * play-on check, tracking, the saved-state helper and stream-title updates all read it.
     */
    private PlayerPlayData playData;
    /**
     * Saved by detachService so getCurrentPosition still answers while unbound; reset sets it back
     * to 0.
     */
    private long lastPosition = 0;
    /**
     * Guards against starting tracking twice for one stream and against stopping a session that
     * never started.
     */
    private boolean isTracking = false;
    /**
     * Remembers whether the running session is video, so stopTracking calls the matching stop even
     * after playData has been replaced or cleared.
     */
    private boolean isTrackingVideo = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((ExoPlayerService.LocalBinder) binder).getService();
            service.addPlayerListener(serviceListener);
            service.addVideoPlayerListener(serviceVideoListener);
            // A view attached by setup before the binding finished gets the player here.
            if (playerView != null) {
                playerView.setPlayer(service.getPlayer());
            }
            Log.d(TAG, "service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on unbindService; the
            // binding stays, and onServiceConnected runs again if the service comes back.
            detachService();
        }
    };

    /**
     * The only listener registered with the service. Each callback does the Player's own
     * bookkeeping first and then forwards the event unchanged, so registered listeners see the
     * updated state.
     */
    private final ExoPlayerService.ExoPlayerListener serviceListener = new ExoPlayerService.ExoPlayerListener() {

        @Override
        public void onMetaDataUpdate(String key, String value) {
            // Only the StreamTitle key rewrites the stored metadata, but every key, this one
            // included, is still forwarded.
            if (META_KEY_STREAM_TITLE.equals(key)) {
                updateStreamTitle(value);
            }
            for (ExoPlayerService.ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onMetaDataUpdate(key, value);
            }
        }

        @Override
        public void onStreamBuffering() {
            for (ExoPlayerService.ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onStreamBuffering();
            }
        }

        @Override
        public void onStreamComplete() {
            // Complete, error, stop and pause all go through onPlaybackEnded, which ends tracking
            // and the saved-state updates and switches the notification out of the playing state.
            onPlaybackEnded();
            for (ExoPlayerService.ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onStreamComplete();
            }
        }

        @Override
        public void onStreamError(Exception e) {
            onPlaybackEnded();
            for (ExoPlayerService.ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onStreamError(e);
            }
        }

        @Override
        public void onStreamStart() {
            // A start after a pause begins a new session, since the pause stopped the old one; a
            // repeated start while a session runs is ignored by startTracking.
            startTracking();
            // The saved-state helper gets the stream URL and title to record while the stream
            // plays; pause, stop, end and error stop it again.
            if (playData != null && appContext != null) {
                PlayerSaveStateHelper.getInstance().startPlayerStateUpdate(appContext, playData.streamURL,
                        playData.metaData != null ? playData.metaData.metaTitle : null);
            }
            // MediaNotification leaves the fullscreen video alone.
            MediaNotification.getInstance().show();
            for (ExoPlayerService.ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onStreamStart();
            }
        }

        @Override
        public void onStreamStop() {
            onPlaybackEnded();
            for (ExoPlayerService.ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onStreamStop();
            }
        }

        @Override
        public void onStreamPause() {
            onPlaybackEnded();
            for (ExoPlayerService.ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onStreamPause();
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {
            for (ExoPlayerService.ExoPlayerListener tmpListener : playerListeners) {
                tmpListener.onMediaItemTransition(mediaItem, mediaInfos);
            }
        }
    };

    /**
     * Video events need no bookkeeping here and are only passed on to the registered video
     * listeners.
     */
    private final ExoPlayerService.ExoVideoPlayerListener serviceVideoListener = new ExoPlayerService.ExoVideoPlayerListener() {
        @Override
        public void onRenderedFirstFrame() {
            for (ExoPlayerService.ExoVideoPlayerListener tmpListener : videoListeners) {
                tmpListener.onRenderedFirstFrame();
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            for (ExoPlayerService.ExoVideoPlayerListener tmpListener : videoListeners) {
                tmpListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }
        }
    };

    private Player() {
    }

    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    /**
     * Binds the player service; every successful call needs its {@link #unBindService}.
     *
     * @return whether the binding was made
     */
    public boolean bindService(Context context) {
        // Binding through the application context keeps it apart from the caller's lifetime;
        // BIND_AUTO_CREATE starts the service if needed, and the result only says the request was
        // accepted, since service is set later in onServiceConnected.
        appContext = context.getApplicationContext();
        return appContext.bindService(new Intent(appContext, ExoPlayerService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unBindService(Context context) {
        // Listeners are removed and the position saved before unbinding, because Android sends no
        // onServiceDisconnected for an unbind the app makes itself; unbindService throws
        // IllegalArgumentException without a matching successful bind.
        detachService();
        context.getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * Attaches the view that shows the player (null for audio) and marks the player as set up.
     *
     * @param listener    registered like {@link #registerPlayerListener}; may be null
     * @param contentType the C.CONTENT_TYPE_* the caller expects; the player takes the type from
     *                    the URL itself
     */
    public void setup(Context context, PlayerView view, ExoPlayerService.ExoPlayerListener listener, int contentType) {
        appContext = context.getApplicationContext();
        // A different view that takes over means the old one is cut loose from the player first,
        // so it stops showing it.
        if (playerView != null && playerView != view) {
            playerView.setPlayer(null);
        }
        playerView = view;
        // A null listener is ignored, and one that is already registered is not added twice.
        registerPlayerListener(listener);
        // Without a bound service, the view gets its player later, in onServiceConnected.
        if (playerView != null && service != null) {
            playerView.setPlayer(service.getPlayer());
        }
        isSetupDone = true;
    }

    /**
     * Plays the data's playlist, or else its stream URL, from its start position at its speed.
     * When the data is not a new playback and the player still holds that stream, it plays on.
     */
    public void playStream(PlayerPlayData data) {
        // The request is dropped with a warning rather than queued, so callers must bind and wait
        // for the connection before playing.
        if (service == null) {
            Log.w(TAG, "playStream :: service not bound");
            return;
        }
        if (appContext == null && data.context != null) {
            appContext = data.context.getApplicationContext();
        }
        ExoPlayer tmpPlayer = service.getPlayer();
        // Plays on only when all hold: no new playback was asked for, there is earlier data with
        // the same URL, and the player still has items and is neither idle nor ended. Example:
        // pause, then play again with the same URL and newPlayback false keeps the loaded item and
        // position; after stopStream the player is idle, so the stream is loaded anew.
        boolean tmpPlaysOn = !data.newPlayback && playData != null
                && StringUtils.equals(playData.streamURL, data.streamURL)
                && tmpPlayer.getMediaItemCount() > 0
                && tmpPlayer.getPlaybackState() != androidx.media3.common.Player.STATE_IDLE
                && tmpPlayer.getPlaybackState() != androidx.media3.common.Player.STATE_ENDED;

        // The old stream's tracking is stopped before playData is replaced; the service's next
        // start event begins tracking for the new data.
        if (!tmpPlaysOn) {
            stopTracking();
        }
        // Replaced even when the stream plays on, so new metadata, speed and tracking data apply
        // to the same stream.
        playData = data;

        if (!tmpPlaysOn) {
            List<MediaItem> tmpItems = buildMediaItems(data);
            // Nothing playable: an empty playlist and an empty URL, or a playlist whose entries
            // all lack a URL; playData is already the new data at this point.
            if (tmpItems.isEmpty()) {
                Log.w(TAG, "playStream :: nothing to play");
                return;
            }
            // Example: playlistIndex 3 with two built items falls back to 0, and so does -1.
            int tmpIndex = (data.playlistIndex >= 0 && data.playlistIndex < tmpItems.size()) ? data.playlistIndex : 0;
            // C.TIME_UNSET makes ExoPlayer start at the item's default position, the start for
            // on-demand media and near the live edge for live streams; 0 or -500 become
            // TIME_UNSET, while 90000 starts at 1:30.
            long tmpStart = data.startPosition > 0 ? data.startPosition : C.TIME_UNSET;
            tmpPlayer.setMediaItems(tmpItems, tmpIndex, tmpStart);
            tmpPlayer.prepare();
        }
        // Speed and play are applied on both paths, so a play-on call can change the speed and
        // also resumes a paused player.
        tmpPlayer.setPlaybackSpeed(data.speed);
        tmpPlayer.play();

        MetaData tmpMeta = data.metaData;
        if (tmpMeta != null) {
            service.updateMediaMetadata(new ExoPlayerService.MediaMetadata(tmpMeta.metaTitle, tmpMeta.metaArtist,
                    tmpMeta.metaCover, tmpMeta.metaCoverBitmap, null, false));
            // The stream is loading, which the notification shows as playing.
            MediaNotification.getInstance().updateNotificationWithMetadata(tmpMeta, true, isLiveStream(),
                    canSeek(), true, true);
        } else {
            MediaNotification.getInstance().update();
        }
    }

    public void pauseStream() {
        if (service != null) {
            service.getPlayer().pause();
        }
    }

    /**
     * ExoPlayer's stop leaves it idle but keeps its media items; the idle state alone makes the
     * next playStream load anew.
     */
    public void stopStream() {
        if (service != null) {
            service.getPlayer().stop();
        }
    }

    /**
     * Stops and forgets the stream, detaches the view and hides the notification; {@link #setup}
     * is needed again.
     */
    public void reset() {
        // Cleared first, so the stop below no longer reaches the notification.
        playData = null;
        isSetupDone = false;
        // Runs after playData is cleared; stopTracking picks audio or video by isTrackingVideo,
        // not by playData.
        stopTracking();
        // Queued metadata updates are dropped; with playData null they would do nothing anyway.
        stopMetaDataHandler();
        if (appContext != null) {
            PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(appContext);
        }
        if (service != null) {
            service.getPlayer().stop();
            // With the items cleared and playData null, the next playStream always loads the
            // stream anew.
            service.getPlayer().clearMediaItems();
            service.updateNotificationBuilder(null);
        }
        if (playerView != null) {
            playerView.setPlayer(null);
            playerView = null;
        }
        lastPosition = 0;
        MediaNotification.getInstance().hide();
        MediaNotification.getInstance().reset();
    }

    /**
     * @return the position in ms; while unbound the one at unbinding
     */
    public long getCurrentPosition() {
        if (service == null) {
            return lastPosition;
        }
        return service.getPlayer().getCurrentPosition();
    }

    public boolean isPlaying() {
        return service != null && service.getPlayer().isPlaying();
    }

    public boolean isBuffering() {
        return service != null && service.getPlayer().getPlaybackState() == androidx.media3.common.Player.STATE_BUFFERING;
    }

    /**
     * @return whether the stream is asked to play but does not play yet
     */
    public boolean isLoading() {
        if (service == null) {
            return false;
        }
        ExoPlayer tmpPlayer = service.getPlayer();
        int tmpState = tmpPlayer.getPlaybackState();
        // Example: right after play(), while the stream buffers, playWhenReady is true and
        // isPlaying false, so this returns true; once sound runs, isPlaying turns true, and a
        // paused stream has playWhenReady false.
        return tmpPlayer.getPlayWhenReady() && !tmpPlayer.isPlaying()
                && tmpState != androidx.media3.common.Player.STATE_IDLE
                && tmpState != androidx.media3.common.Player.STATE_ENDED;
    }

    /**
     * @return whether the stream is live: a live window, or a ready stream without a known end
     */
    public boolean isLiveStream() {
        if (service == null) {
            return false;
        }
        ExoPlayer tmpPlayer = service.getPlayer();
        // The second test catches streams without a live window whose duration stays unknown once
        // ready, such as a plain HTTP stream without a declared length; before it is ready such a
        // stream counts as not live.
        return tmpPlayer.isCurrentMediaItemLive()
                || (tmpPlayer.getPlaybackState() == androidx.media3.common.Player.STATE_READY
                && tmpPlayer.getDuration() == C.TIME_UNSET);
    }

    public boolean canSeek() {
        return service != null && service.getPlayer().isCurrentMediaItemSeekable();
    }

    public boolean isServiceBound() {
        return service != null;
    }

    public boolean isPlayerSetupDone() {
        return isSetupDone;
    }

    /**
     * @return whether the current stream is the fullscreen video player's
     */
    public boolean isFullScreenVideo() {
        return playData != null && playData.isFullScreenVideo;
    }

    /**
     * @return false only for the fullscreen video player's stream
     */
    public boolean isStreamTypeAudio() {
        return !isFullScreenVideo();
    }

    public MetaData getMetaData() {
        // Returns the object held by playData itself, the same one updateStreamTitle changes in
        // place.
        return playData != null ? playData.metaData : null;
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return service != null ? service.getMediaSessionToken() : null;
    }

    public void registerPlayerListener(ExoPlayerService.ExoPlayerListener listener) {
        // A listener already in the list is not added again, so it hears each event once.
        if (listener != null && !playerListeners.contains(listener)) {
            playerListeners.add(listener);
        }
    }

    public void unregisterPlayerListener(ExoPlayerService.ExoPlayerListener listener) {
        // Removing a listener that is absent, or null, does nothing.
        playerListeners.remove(listener);
    }

    public void registerVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        if (listener != null && !videoListeners.contains(listener)) {
            videoListeners.add(listener);
        }
    }

    public void unregisterVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        videoListeners.remove(listener);
    }

    /**
     * Drops the metadata updates still waiting for the notification.
     */
    public void stopMetaDataHandler() {
        // A null token removes every callback and message of this handler, which only ever holds
        // metadata updates.
        metaDataHandler.removeCallbacksAndMessages(null);
    }

    public void updateMediaMetadataToService(ExoPlayerService.MediaMetadata data) {
        if (service != null) {
            service.updateMediaMetadata(data);
        }
    }

    public void updateNotificationBuilderToService(NotificationCompat.Builder builder) {
        if (service != null) {
            service.updateNotificationBuilder(builder);
        }
    }

    /**
     * Shared by unBindService and a lost connection, and does nothing when already detached; the
     * position is read while the player is still reachable, for getCurrentPosition to return
     * afterwards.
     */
    private void detachService() {
        if (service == null) {
            return;
        }
        lastPosition = service.getPlayer().getCurrentPosition();
        service.removePlayerListener(serviceListener);
        service.removeVideoPlayerListener(serviceVideoListener);
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        // The service's player is not stopped here; only this object's link to it is dropped.
        service = null;
    }

    /**
     * Pause, stop, end or error of the stream.
     */
    private void onPlaybackEnded() {
        // Also called on pause, so a resumed stream starts a new tracking session and new state
        // updates in onStreamStart.
        stopTracking();
        if (appContext != null) {
            PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(appContext);
        }
        MediaNotification.getInstance().updateForNotificationPlayStop(false);
    }

    private void updateStreamTitle(String streamTitle) {
        MetaData tmpMeta = getMetaData();
        // Ignored when there is no metadata to write into or the title is empty or whitespace.
        if (tmpMeta == null || StringUtils.isBlank(streamTitle)) {
            return;
        }
        String tmpTitle = streamTitle.trim();
        // Splits at the first " - " only when it is not at the start. Example: "Band - Song" gives
        // artist "Band" and title "Song"; "A - B - C" gives artist "A" and title "B - C"; "Song"
        // alone sets the title and keeps the old artist.
        int tmpSeparator = tmpTitle.indexOf(" - ");
        if (tmpSeparator > 0) {
            tmpMeta.metaArtist = tmpTitle.substring(0, tmpSeparator).trim();
            tmpTitle = tmpTitle.substring(tmpSeparator + 3).trim();
        }
        tmpMeta.metaTitle = tmpTitle;
        // The metadata object is already changed, so getMetaData sees the new text at once; only
        // the notification update is deferred.
        postMetaDataUpdate();
    }

    private void postMetaDataUpdate() {
        // A title change that arrives before the previous update ran replaces it, so a burst of
        // changes ends in one notification update with the latest title.
        metaDataHandler.removeCallbacksAndMessages(null);
        metaDataHandler.post(new Runnable() {
            @Override
            public void run() {
                MetaData tmpMeta = getMetaData();
                if (tmpMeta != null) {
                    // The playing and stream flags are read when the runnable runs, not when it
                    // was posted.
                    MediaNotification.getInstance().updateNotificationWithMetadata(tmpMeta, isPlaying(),
                            isLiveStream(), canSeek(), true, false);
                }
            }
        });
    }

    private void startTracking() {
        // Needs no running session, play data with tracking data, a non-empty title and an
        // Application implementing ATInternetModuleInterface; otherwise isTracking stays false and
        // the later stopTracking does nothing.
        if (isTracking || playData == null || playData.trackingData == null) {
            return;
        }
        String tmpTitle = playData.trackingData.getAtinternetTitle();
        Application tmpApp = Application.getInstance();
        if (StringUtils.isEmpty(tmpTitle) || !(tmpApp instanceof ATInternetModuleInterface)) {
            return;
        }
        // Decided once at start and kept for stopTracking.
        isTrackingVideo = !isStreamTypeAudio();
        // A positive value selects on-demand tracking, 0 live tracking.
        int tmpBitrate = isLiveStream() ? 0 : getBitrateKbps(isTrackingVideo);
        if (isTrackingVideo) {
            ((ATInternetModuleInterface) tmpApp).atinternetStartTrackVideo(tmpTitle, tmpBitrate);
        } else {
            ((ATInternetModuleInterface) tmpApp).atinternetStartTrackAudio(tmpTitle, tmpBitrate);
        }
        // Set only once a start call was made, so a skipped start leaves the matching stop inert.
        isTracking = true;
    }

    private void stopTracking() {
        if (!isTracking) {
            return;
        }
        // Cleared first, so each started session is stopped at most once.
        isTracking = false;
        Application tmpApp = Application.getInstance();
        if (!(tmpApp instanceof ATInternetModuleInterface)) {
            return;
        }
        if (isTrackingVideo) {
            ((ATInternetModuleInterface) tmpApp).atinternetStopTrackVideo();
        } else {
            ((ATInternetModuleInterface) tmpApp).atinternetStopTrackAudio();
        }
    }

    /**
     * @return the stream's bitrate in kbit/s, at least 1
     */
    private int getBitrateKbps(boolean video) {
        // The floor is 1, not 0, because 0 is the live value in startTracking. Example: 128000
        // bit/s gives 128; 800 bit/s gives 0 by integer division and is raised to 1; an unknown
        // bitrate or no format also gives 1.
        if (service == null) {
            return 1;
        }
        ExoPlayer tmpPlayer = service.getPlayer();
        // For video, the video format is used when there is one and the audio format otherwise;
        // audio only looks at the audio format.
        Format tmpFormat = video && tmpPlayer.getVideoFormat() != null ? tmpPlayer.getVideoFormat() : tmpPlayer.getAudioFormat();
        if (tmpFormat == null || tmpFormat.bitrate == Format.NO_VALUE) {
            return 1;
        }
        return Math.max(1, tmpFormat.bitrate / 1000);
    }

    /**
     * A non-empty playlist wins over streamURL. Every item shares the metadata's artist and play
     * bundle and the data's tag, and each keeps its own URL, title and subtitle; entries that are
     * null or lack a URL are skipped, so the list can be shorter than the playlist or empty.
     */
    private static List<MediaItem> buildMediaItems(PlayerPlayData data) {
        List<MediaItem> tmpItems = new ArrayList<>();
        MetaData tmpMeta = data.metaData;
        String tmpArtist = tmpMeta != null ? tmpMeta.metaArtist : null;
        Bundle tmpExtras = tmpMeta != null ? tmpMeta.playBundle : null;
        if (data.playlist != null && !data.playlist.isEmpty()) {
            for (PlaylistMediaItem tmpItem : data.playlist) {
                if (tmpItem == null || StringUtils.isEmpty(tmpItem.getUrl())) {
                    continue;
                }
                tmpItems.add(buildMediaItem(tmpItem.getUrl(), tmpItem.getTitle(), tmpArtist,
                        tmpItem.getSubtitleUrl(), data.tag, tmpExtras));
            }
        } else if (StringUtils.isNotEmpty(data.streamURL)) {
            // Only the single-stream path uses the metadata's title and the data's subtitle URL.
            String tmpTitle = tmpMeta != null ? tmpMeta.metaTitle : null;
            tmpItems.add(buildMediaItem(data.streamURL, tmpTitle, tmpArtist, data.subtitleURL, data.tag,
                    tmpExtras));
        }
        return tmpItems;
    }

    /**
     * The play bundle travels in the media metadata's extras and the tag in the MediaItem's tag.
     */
    private static MediaItem buildMediaItem(String url, String title, String artist, String subtitleUrl,
                                            String tag, Bundle extras) {
        androidx.media3.common.MediaMetadata tmpMetadata = new androidx.media3.common.MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setExtras(extras)
                .build();
        MediaItem.Builder tmpBuilder = new MediaItem.Builder()
                .setUri(url)
                .setMediaMetadata(tmpMetadata)
                .setTag(tag);
        // The subtitle becomes the item's one side-loaded text track, marked default for track
        // selection.
        if (StringUtils.isNotEmpty(subtitleUrl)) {
            MediaItem.SubtitleConfiguration tmpSubtitle = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                    .setMimeType(getSubtitleMimeType(subtitleUrl))
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build();
            tmpBuilder.setSubtitleConfigurations(Collections.singletonList(tmpSubtitle));
        }
        return tmpBuilder.build();
    }

    /**
     * Chooses by the ending of the URL's path, ignoring case and any query. Example:
     * "/subs/ep1.SRT?x=1" gives SubRip, ".dfxp" gives TTML, and no match or no path gives WebVTT.
     */
    private static String getSubtitleMimeType(String subtitleUrl) {
        String tmpPath = Uri.parse(subtitleUrl).getPath();
        tmpPath = tmpPath != null ? tmpPath.toLowerCase() : "";
        if (tmpPath.endsWith(".srt")) {
            return MimeTypes.APPLICATION_SUBRIP;
        }
        if (tmpPath.endsWith(".ttml") || tmpPath.endsWith(".xml") || tmpPath.endsWith(".dfxp")) {
            return MimeTypes.APPLICATION_TTML;
        }
        return MimeTypes.TEXT_VTT;
    }

    /**
     * What the stream is: shown in the notification and the media session.
     */
    public static class MetaData {

        /**
         * Public and mutable: updateStreamTitle rewrites the title, and also the artist when the
         * stream title has an artist part.
         */
        public String metaTitle;
        public String metaArtist;
        /** http(s) URL or images-store document id of the cover. */
        public String metaCover;
        /**
         * A cover already decoded by the caller; it is passed to the service next to metaCover.
         */
        public Bitmap metaCoverBitmap;
        /** The notification shows previous/next buttons. */
        public boolean hasPlaylist;
        /** The caller's play payload; it travels in the media items' metadata extras. */
        public Bundle playBundle;

        public MetaData(String metaTitle, String metaArtist, String metaCover, Bitmap metaCoverBitmap,
                        boolean hasPlaylist, Bundle playBundle) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCover;
            this.metaCoverBitmap = metaCoverBitmap;
            this.hasPlaylist = hasPlaylist;
            this.playBundle = playBundle;
        }
    }

    /**
     * Titles and parameters the analytics get for the stream.
     */
    public static class TrackingData {

        /**
         * Player reads only this title, in startTracking; a null or empty title leaves the
         * stream's tracking off.
         */
        private String atinternetTitle;
        private String firebaseTitle;
        private String ivwCategory;
        private QuantyooTrackingData quantyooTrackingData;
        private MatomoTrackingData matomoTrackingData;
        private QuantumTrackingData quantumTrackingData;

        public String getAtinternetTitle() {
            return atinternetTitle;
        }

        public void setAtinternetTitle(String atinternetTitle) {
            this.atinternetTitle = atinternetTitle;
        }

        public void setFirebaseTitle(String firebaseTitle) {
            this.firebaseTitle = firebaseTitle;
        }

        public void setIvwCategory(String ivwCategory) {
            this.ivwCategory = ivwCategory;
        }

        public void setQuantyooTrackingData(QuantyooTrackingData quantyooTrackingData) {
            this.quantyooTrackingData = quantyooTrackingData;
        }

        public void setMatomoTrackingData(MatomoTrackingData matomoTrackingData) {
            this.matomoTrackingData = matomoTrackingData;
        }

        public void setQuantumTrackingData(QuantumTrackingData quantumTrackingData) {
            this.quantumTrackingData = quantumTrackingData;
        }
    }

    /**
     * What to play and how.
     */
    public static class PlayerPlayData {

        /**
         * Fixed at construction; Player reads the private fields directly, which a nested class
         * allows.
         */
        private final Context context;
        /**
         * Also the key of the play-on check: a stream plays on only when this equals the previous
         * data's URL.
         */
        private final String streamURL;
        private final String subtitleURL;
        private final String tag;
        private final boolean isFullScreenVideo;
        private final MetaData metaData;
        private final TrackingData trackingData;
        private final long startPosition;
        private final float speed;
        private final int playlistIndex;
        private final List<PlaylistMediaItem> playlist;
        private final boolean newPlayback;

        /**
         * @param streamURL         played when the playlist is empty
         * @param subtitleURL       subtitle file of the stream (WebVTT, SubRip or TTML), or null
         * @param tag               the media item's tag
         * @param isFullScreenVideo the stream of the fullscreen video player (no notification)
         * @param adswizzConfig     unused: the Adswizz integration is disabled
         * @param startPosition     ms to start at; 0 or less starts at the default position
         * @param endPosition       unused: streams play to their end
         * @param speed             playback speed
         * @param playlistIndex     playlist item to start with; out of range starts with the first
         * @param playlist          items played instead of streamURL when not empty
         * @param newPlayback       true loads the stream anew; false lets a stream the player still
         *                          holds play on where it is
         */
        public PlayerPlayData(Context context, String streamURL, String subtitleURL, String tag,
                              boolean isFullScreenVideo, MetaData metaData, TrackingData trackingData,
                              AdswizzConfig adswizzConfig, long startPosition, long endPosition, float speed,
                              int playlistIndex, List<PlaylistMediaItem> playlist, boolean newPlayback) {
            this.context = context;
            this.streamURL = streamURL;
            this.subtitleURL = subtitleURL;
            this.tag = tag;
            this.isFullScreenVideo = isFullScreenVideo;
            this.metaData = metaData;
            this.trackingData = trackingData;
            this.startPosition = startPosition;
            this.speed = speed;
            this.playlistIndex = playlistIndex;
            this.playlist = playlist;
            this.newPlayback = newPlayback;
        }
    }

    /**
     * Adswizz ad settings of a stream; the Adswizz integration is disabled, so it holds nothing.
     */
    public static class AdswizzConfig {
    }

    /**
     * A plain immutable carrier; Player only keeps it inside TrackingData.
     */
    public static class QuantyooTrackingData {

        public final String trackingTitle;
        public final String title;
        public final String author;
        public final String category;
        public final boolean isLive;

        public QuantyooTrackingData(String trackingTitle, String title, String author, String category, boolean isLive) {
            this.trackingTitle = trackingTitle;
            this.title = title;
            this.author = author;
            this.category = category;
            this.isLive = isLive;
        }
    }

    /**
     * A single immutable parameter; Player only keeps it inside TrackingData.
     */
    public static class MatomoTrackingData {

        public final String parameter;

        public MatomoTrackingData(String parameter) {
            this.parameter = parameter;
        }
    }

    /**
     * A single immutable parameter; Player only keeps it inside TrackingData.
     */
    public static class QuantumTrackingData {

        public final String parameter;

        public QuantumTrackingData(String parameter) {
            this.parameter = parameter;
        }
    }

    /**
     * What the bonus system hears of a playback; the bonus system is disabled, so it holds nothing.
     */
    public static class BonusSystemData {
    }
}
