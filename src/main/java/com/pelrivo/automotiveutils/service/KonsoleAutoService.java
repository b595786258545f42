/*
 * Serves a browsable channel tree to media browser clients and plays the chosen channel's stream
 * through one ExoPlayer, mirroring its state into a MediaSessionCompat. Fetched channel lists are
 * indexed by id in channelMap, and the last loaded level becomes the playback queue when a channel
 * is picked by media id. Session commands in sessionCallback lead to playStream, which prepares
 * the player; player callbacks then pass through handlePlayerState, which publishes session state
 * and metadata, sends analytics events and stores resume positions. A static config tunes retries,
 * seek steps, position memory and analytics, and onCreate must run first, since it creates the
 * map, session and handlers.
 */
package com.pelrivo.automotiveutils.service;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;
import static android.support.v4.media.session.PlaybackStateCompat.ERROR_CODE_APP_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static com.pelrivo.automotiveutils.models.ChannelModel.StreamType.LIVE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.session.PlaybackStateCompat.CustomAction;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import com.pelrivo.automotiveutils.R;
import com.pelrivo.automotiveutils.interfaces.FetchResultsListener;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.interfaces.PlayerAnalyticsListener;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.models.Metadata;
import com.pelrivo.automotiveutils.utils.FetchChannelsTask;
import com.pelrivo.automotiveutils.utils.FetchSongInfoTask;
import com.pelrivo.automotiveutils.utils.SearchUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * One instance is the player's listener, the receiver of fetch results and the owner of the
 * session callback. Browse fetches and playback commands therefore read and write the same fields
 * (channelMap, channels, queueItems, currentChannel) on whatever thread each callback arrives on.
 */
public class KonsoleAutoService extends MediaBrowserServiceCompat implements Player.Listener, FetchResultsListener {
    /**
     * Extras keys and int values that tell browse clients how to lay out children. onGetRoot sets
     * list style for the root, and buildDescription puts the two hint keys on each browsable item.
     */
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final int CONTENT_STYLE_DEFAULT = 0;
    public static final int CONTENT_STYLE_GRID = 2;
    public static final int CONTENT_STYLE_GRID_WITH_MARGIN = 4;
    public static final int CONTENT_STYLE_LIST = 1;
    public static final int CONTENT_STYLE_LIST_WITH_MARGIN = 3;
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    /**
     * Default seek step in milliseconds for both directions. setSessionPlaybackState also compares
     * against it to choose the 10-second rewind and forward icons.
     */
    public static final int DEFAULT_FAST_FORWARD_MS = 10000;
    public static final int DEFAULT_REWIND_MS = 10000;
    /**
     * onGetRoot reports this as false in the root extras.
     */
    public static final String MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";
    /**
     * Bundle key under which every analytics event carries the current channel's trackingData.
     */
    public static final String TRACKING_DATA = "trackingData";


    /**
     * Static, so every service instance and RetryLoadPolicy share it. setConfig replaces it, and
     * members that read it at call time (retry count, retry delay, seek steps, analytics listener)
     * see the new value without a player rebuild.
     */
    private static KonsoleAutoConfig config = new KonsoleAutoConfig();
    /**
     * Maps channelId to channel for every channel fetched so far, nested ones included. It is null
     * until onCreate creates it. onChannelsFetched rebuilds it, and onSubChannelsFetched only adds
     * to it. The LinkedHashMap keeps insertion order, which is the order onPlayFromSearch hands
     * the channels to SearchUtil.
     */
    private Map<String, ChannelModel> channelMap;
    private ExoPlayer player = null;
    /**
     * The channel list of the most recently loaded browse level. buildQueueItems turns it into the
     * session queue when playback starts from onPlayFromMediaId.
     */
    private List<ChannelModel> channels = new ArrayList<>();
    /**
     * The channel whose stream is loaded. playStream sets it before preparing and puts it back to
     * null if preparing fails. Analytics, metadata and queue lookups all key off it.
     */
    private ChannelModel currentChannel = null;
    /**
     * Posts message 0 to MetadataPollCallback to poll song info for channels without ICY metadata.
     * Pause, stop, error and destroy cancel pending polls by removing message 0.
     */
    private Handler pollHandler = null;
    private MediaSessionCompat mediaSession;
    private NetworkChangeReceiver networkReceiver = null;
    /**
     * Music content with media usage. initPlayer passes it with handleAudioFocus set to true, so
     * the player requests and yields audio focus on its own.
     */
    private final AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build();
    /**
     * Playable entries of the channel list in list order, with browsable or null entries skipped.
     * Queue ids run from 0 without gaps, so an id also serves as the item's index in this list;
     * nextChannel and previousChannel rely on that.
     */
    private final List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
    /**
     * Playback position in milliseconds, saved on pause, stop, seek and error. A fresh play
     * request sets it to -1. buildStreamBundle reports it when the player is not playing, and the
     * network receiver seeks back to it when it is above zero.
     */
    private long lastPosition;
    /**
     * Set by NetworkChangeReceiver when connectivity drops while playing. onPlayerError turns it
     * into resumePending only when retryWhenNetworkRestored is on.
     */
    private boolean networkLost = false;
    /**
     * When true, the next connectivity-restored broadcast restarts currentChannel at lastPosition.
     * Every explicit play, skip or search request clears it so an old error cannot restart a
     * stream the user moved away from.
     */
    private boolean resumePending = false;
    /**
     * Reused scratch bundle for analytics payloads. playStream clears it for each new channel, and
     * each listener call receives a new Bundle copy, so later puts do not change what a listener
     * already received.
     */
    private final Bundle sessionExtras = new Bundle();
    private Handler progressHandler = null;
    /**
     * Runs reportProgress, which posts this runnable again through scheduleProgress, giving a
     * ten-second loop that ends only when progressHandler's callbacks are removed.
     */
    private final Runnable progressRunnable = () -> {
        reportProgress();
    };
    /**
     * Attached as an analytics listener only when enableExoPlayerDebugLogging is set at the time
     * the player is built.
     */
    private final EventLogger eventLogger = new EventLogger("AUTO_EXOPLAYER");
    private MediaMetadataCompat.Builder metadataBuilder = null;
    /**
     * The metadata last pushed to the session. updateSessionMetadata compares new values against
     * it with isSame and skips identical updates.
     */
    private Metadata currentMetadata = null;

    public KonsoleAutoService() {
        super();
    }

    /**
     * Package-private accessor so the static RetryLoadPolicy reads whichever config is current
     * when it is asked.
     */
    static KonsoleAutoConfig getConfig() {
        return config;
    }

    /**
     * Depth-first walk that puts each channel and then its sub-channels into the map. A repeated
     * channelId overwrites the earlier entry. Example: [A with subs [B, C], D] is stored in the
     * order A, B, C, D.
     */
    private void indexChannels(Map map, List<ChannelModel> channelList) {
        for (ChannelModel channel : channelList) {
            map.put(channel.channelId, channel);
            if (channel.subChannels != null && channel.subChannels.size() > 0) {
                indexChannels(map, channel.subChannels);
            }
        }
    }

    // Public so that FetchChannelsTask answers a fetch with items built the same way.
    public List buildMediaItems(
            final Context context,
            final KonsoleAutoInterface konsoleAutoInterface,
            final List<ChannelModel> channelList
    ) {
        // A null or empty list gives an empty list, never null, so callers can pass the result
        // straight to a browse result.
        List mediaItems = new ArrayList();
        if (channelList != null && channelList.size() > 0) {
            for (ChannelModel channel : channelList) {
                // Each item gets exactly one flag. Browsable channels open as folders, and all
                // others are offered for playback even if they have no stream URL; playStream then
                // ignores them.
                int flags = channel.isBrowsable ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
                MediaDescriptionCompat description = buildDescription(channel, context, konsoleAutoInterface);
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, flags));
            }
        }
        return mediaItems;
    }

    /**
     * Rebuilds queueItems from a channel list, numbering only the playable entries. Example: [X
     * browsable, Y, null, Z] gives Y queue id 0 and Z queue id 1.
     */
    private void buildQueueItems(List<ChannelModel> channelList) {
        int i = 0;
        int size = channelList.size();
        Context applicationContext = getApplicationContext();
        // Without the application implementing KonsoleAutoInterface no description can be built,
        // so the previous queue is kept unchanged rather than cleared.
        if (!(applicationContext instanceof KonsoleAutoInterface)) {
            return;
        }
        KonsoleAutoInterface konsoleInterface = (KonsoleAutoInterface) applicationContext;
        queueItems.clear();
        // Separate from the loop counter i, so skipped browsable or null entries leave no gaps in
        // queue ids.
        long index = 0L;
        while (i < size) {
            ChannelModel channel = channelList.get(i);
            if (channel != null && !channel.isBrowsable) {
                MediaDescriptionCompat description = buildDescription(channel, applicationContext, konsoleInterface);
                MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(description, index);
                queueItems.add(item);
                index += 1;
            }
            i++;
        }
    }

    /**
     * Builds the player once. Later calls do nothing while a player exists, and releasePlayer sets
     * it to null so a later call would build a new one.
     */
    private void initPlayer() {
        if (player == null) {
            Context context = getApplicationContext();
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context);
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
            // A non-empty custom user agent from the application replaces the HTTP source.
            // DefaultDataSource still handles local schemes itself and sends only network URIs to
            // that HTTP factory.
            if (context instanceof KonsoleAutoInterface) {
                KonsoleAutoInterface konsoleInterface = (KonsoleAutoInterface) context;
                String customUserAgent = konsoleInterface.customUserAgent();
                if (StringUtils.isNotEmpty(customUserAgent)) {
                    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
                    httpFactory.setUserAgent(customUserAgent);
                    dataSourceFactory = new DefaultDataSource.Factory(context, httpFactory);
                }
            }
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            // Installs the config-driven retry count and delay for every media load this player
            // makes.
            mediaSourceFactory.setLoadErrorHandlingPolicy(new RetryLoadPolicy());
            playerBuilder.setMediaSourceFactory(mediaSourceFactory);
            player = playerBuilder.build();
            // Keeps the CPU awake while audio plays, so playback continues with the screen off.
            player.setWakeMode(C.WAKE_MODE_LOCAL);
            // The player pauses itself when audio output becomes noisy, for example when
            // headphones are unplugged.
            player.setHandleAudioBecomingNoisy(true);
            player.addListener(this);
            player.setAudioAttributes(audioAttributes, true);
            if (config.enableExoPlayerDebugLogging) {
                // Removing before adding keeps a single registration of the shared logger.
                player.removeAnalyticsListener(eventLogger);
                player.addAnalyticsListener(eventLogger);
            }
        }
    }

    /**
     * Empty or null ids return null without touching the map. Any other id needs channelMap, which
     * exists only after onCreate.
     */
    private ChannelModel findChannel(String channelId) {
        if (StringUtils.isEmpty(channelId)) {
            return null;
        }
        return channelMap.get(channelId);
    }

    /**
     * @return the queue id of the current channel, or -1 if it is not in a queue of more than one item
     */
    private long currentQueueId() {
        // Finds the queue entry whose media id equals the current channelId, ignoring case, and
        // returns the first match. Example: a queue of three with the current channel second
        // returns 1.
        if (currentChannel != null && queueItems.size() > 1) {
            Iterator<MediaSessionCompat.QueueItem> iterator = queueItems.iterator();
            while (iterator.hasNext()) {
                MediaSessionCompat.QueueItem item = iterator.next();
                String queueMediaId = item.getDescription().getMediaId();
                if (StringUtils.equalsIgnoreCase(queueMediaId, currentChannel.channelId)) {
                    return item.getQueueId();
                }
            }
        }
        return -1L;
    }

    /**
     * Builds the browse and queue description for a channel. The media id is the channelId, so
     * later play and browse requests can be resolved through channelMap. The icon comes from a
     * bundled drawable, or the interface's URI, or the interface's bitmap, in that order of
     * preference.
     */
    @NonNull
    private MediaDescriptionCompat buildDescription(
            ChannelModel channel,
            Context context,
            KonsoleAutoInterface konsoleInterface
    ) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(channel.channelId);
        if (StringUtils.isNotEmpty(channel.name)) {
            builder.setTitle(channel.name);
        }
        if (StringUtils.isNotEmpty(channel.shortDesc)) {
            builder.setSubtitle(channel.shortDesc);
        }
        boolean coverUrlNotEmpty = StringUtils.isNotEmpty(channel.coverUrl);
        // Covers starting with "http" are left to the interface's URI or bitmap. Other non-empty
        // values are resolved as drawable names; a name with no matching drawable (an attachment
        // id, say) is left to the interface's bitmap.
        boolean isRemote = coverUrlNotEmpty && channel.coverUrl.startsWith("http");
        // a non-remote cover is the name of a drawable resource, else an id the interface resolves
        if (coverUrlNotEmpty && !isRemote) {
            // When the application context or its resources are missing, the item is built with no
            // icon at all.
            Context appContext = getApplicationContext();
            if (appContext != null && appContext.getResources() != null) {
                Resources resources = appContext.getResources();
                int resId = resources.getIdentifier(channel.coverUrl, "drawable", appContext.getPackageName());
                // getIdentifier returns 0 when no drawable of that name exists in this package.
                if (resId != 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
                    builder.setIconBitmap(bitmap);
                } else {
                    builder.setIconBitmap(konsoleInterface.getBitmapForChannel(context, channel));
                }
            }
        } else {
            Uri iconUri = konsoleInterface.getIconUriForChannel(context, channel);
            // Uri.EMPTY from the interface means it has no URI for this channel, so the bitmap is
            // asked for instead.
            if (iconUri.equals(Uri.EMPTY)) {
                Bitmap bitmap = konsoleInterface.getBitmapForChannel(context, channel);
                builder.setIconBitmap(bitmap);
            } else {
                builder.setIconUri(iconUri);
            }
        }
        // Only browsable items carry style extras, because these hints describe how the client
        // lays out the children of the item.
        if (channel.isBrowsable) {
            Bundle extras = new Bundle();
            // Default style sets separate browsable and playable hints, CONTENT_STYLE_LIST and
            // CONTENT_STYLE_GRID. Any other style is applied to both kinds of child.
            if (channel.subChannelsContentStyle == CONTENT_STYLE_DEFAULT) {
                extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST);
                extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID);
            } else {
                extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, channel.subChannelsContentStyle);
                extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, channel.subChannelsContentStyle);
            }
            builder.setExtras(extras);
        }
        return builder.build();
    }

    /**
     * Returns the channel after the current one in the queue, wrapping from the last item to the
     * first. Example: with three items and the current at index 2, it returns the item at index 0.
     * It returns null when currentQueueId is -1 or the id is not in channelMap.
     */
    private ChannelModel nextChannel() {
        // Queue ids equal positions in queueItems, as buildQueueItems assigns them, so the id can
        // index the list directly.
        int queueIndex = (int) currentQueueId();
        if (queueIndex >= 0) {
            if (queueIndex == queueItems.size() - 1) {
                queueIndex = 0;
            } else {
                queueIndex = queueIndex + 1;
            }
            MediaSessionCompat.QueueItem channelItem = queueItems.get(queueIndex);
            if (channelItem != null) {
                String channelId = channelItem.getDescription().getMediaId();
                return channelMap.get(channelId);
            }
        }
        return null;
    }

    /**
     * False when there is no player, so callers treat a missing player as paused.
     */
    private boolean isPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * The mask used when the queue is non-empty contains every bit of the mask used for an empty
     * queue. The skip bits are added only when currentQueueId() finds the current channel in a
     * queue of two or more items. The rewind and fast-forward bits are added only when the caller
     * has found the item seekable and not live.
     */
    private long buildPlaybackActions(boolean canSeek) {
        long actions;
        if (queueItems.size() >= 1) {
            // Example: a queue of three with the current channel found and canSeek false gives
            // SKIP_TO_QUEUE_ITEM, PLAY_PAUSE, SKIP_TO_PREVIOUS and SKIP_TO_NEXT.
            actions = PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM | PlaybackStateCompat.ACTION_PLAY_PAUSE;
        } else {
            actions = PlaybackStateCompat.ACTION_PLAY_PAUSE;
        }
        if (currentQueueId() != -1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        if (canSeek) {
            actions |= PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD;
        }
        return actions;
    }

    /**
     * Returns -1 when no player exists. That value is not one of the player states and reaches the
     * default branch of any switch over them.
     */
    private @Player.State
    int currentPlaybackState() {
        return player == null ? -1 : player.getPlaybackState();
    }

    /**
     * Mirror of nextChannel that wraps the other way. Example: with three items and the current at
     * index 0, it returns the item at index 2.
     */
    private ChannelModel previousChannel() {
        int queueIndex = (int) currentQueueId();
        if (queueIndex >= 0) {
            if (queueIndex == 0) {
                queueIndex = queueItems.size() - 1;
            } else {
                queueIndex = queueIndex - 1;
            }
            MediaSessionCompat.QueueItem channelItem = queueItems.get(queueIndex);
            if (channelItem != null) {
                String channelId = channelItem.getDescription().getMediaId();
                return channelMap.get(channelId);
            }
        }
        return null;
    }

    /**
     * Payload for setPositionPlaybackState. Position is the live player position while playing,
     * else lastPosition. Duration is whatever the player reports, which can be C.TIME_UNSET for
     * unknown length. channelComplete is true only from the ended branch. A player must exist when
     * this is called.
     */
    private Bundle buildStreamBundle(boolean queueComplete) {
        Bundle bundle = new Bundle();
        if (player.isPlaying()) {
            bundle.putLong("position", player.getCurrentPosition());
        } else {
            bundle.putLong("position", lastPosition);
        }
        bundle.putLong("duration", player.getDuration());
        bundle.putBoolean("channelComplete", queueComplete);
        bundle.putSerializable("channel", currentChannel);
        return bundle;
    }

    /**
     * A network that is still connecting counts as available. A missing connectivity service
     * counts as unavailable.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Runs every ten seconds once started. It reports the position only while a non-live channel
     * is actually playing, and it always reschedules, so quiet periods do not end the loop.
     */
    private void reportProgress() {
        Context appContext = getApplicationContext();
        if (appContext == null) {
            return;
        }
        if (currentChannel != null && player.isPlaying()) {
            if (currentChannel != null && currentChannel.streamType != LIVE) {
                ((KonsoleAutoInterface) appContext).setPositionPlaybackState(buildStreamBundle(false));
            }
        }
        scheduleProgress();
    }

    /**
     * The position is read before pausing so buildStreamBundle and later resumes see the exact
     * pause point.
     */
    private void pausePlayer() {
        if (player != null) {
            lastPosition = player.getCurrentPosition();
            player.pause();
        }
    }

    /**
     * Loads and starts a channel by id. Only a known, playable channel with a non-empty stream URL
     * is acted on; any other id leaves the player and currentChannel untouched. sessionExtras is
     * cleared first so no analytics values from the previous channel leak into this one.
     */
    private void playStream(String channelId, boolean isFromResumePoint) {
        sessionExtras.clear();
        ChannelModel channel = findChannel(channelId);
        if (channel != null && !channel.isBrowsable && !StringUtils.isEmpty(channel.streamUrl)) {
            currentChannel = channel;
            // prepareMedia can fail here only when no player exists, since the URL was already
            // checked. In that case the else branch clears currentChannel and the extras.
            if (prepareMedia(currentChannel.streamUrl)) {
                // Dropping the builder makes the metadata update below start from a new builder.
                metadataBuilder = null;
                // Only onPlayFromMediaId passes true, so only a direct pick rebuilds the queue
                // from the last browsed level. Skips and auto-advance keep the existing queue.
                if (isFromResumePoint) {
                    buildQueueItems(channels);
                }
                player.play();
                // The seek follows play() and uses the episode position the application stored
                // through setPositionPlaybackState.
                if (config.shouldRememberState) {
                    player.seekTo(((KonsoleAutoInterface) getApplicationContext()).getPositionOfEpisode(currentChannel));
                }
                if (config.mPlayerAnalyticsListener != null) {
                    sessionExtras.putString("channelId", currentChannel.channelId);
                    sessionExtras.putLong("duration", -1L);
                    sessionExtras.putLong("position", 0L);
                    sessionExtras.putBoolean("isLive", false);
                    // A copy of the channel is stored, so later changes to currentChannel's fields
                    // do not alter the payload.
                    sessionExtras.putSerializable("channelObj", new ChannelModel(currentChannel));
                }
                // The session is made active before the first metadata push.
                // onStreamMetadataFetched ignores results while it is inactive.
                mediaSession.setActive(true);
                updateSessionMetadata(new Metadata.Builder().setTitle(channel.name).setArtist(channel.shortDesc).setCover(channel.coverUrl).setChannel(channel).build());
            } else {
                currentChannel = null;
                sessionExtras.clear();
            }
        }
    }

    /**
     * Replaces whatever item the player held with a single item for this URL and starts preparing.
     * It returns false, doing nothing, when there is no player or the URL is empty.
     */
    private boolean prepareMedia(String streamUrl) {
        if (player != null && !StringUtils.isEmpty(streamUrl)) {
            MediaItem mediaItem = MediaItem.fromUri(streamUrl);
            player.setMediaItem(mediaItem);
            player.prepare();
            return true;
        }
        return false;
    }

    /**
     * The listener is removed first, so stopping and releasing raise no callbacks into
     * handlePlayerState. The field is then nulled so later calls see no player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.removeListener(this);
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        player = null;
    }

    /**
     * Central translation of player state into session state, analytics events and stored
     * positions. Both onPlaybackStateChanged and onPlayWhenReadyChanged call it, so a play or
     * pause toggle while READY is handled the same way as a real state change.
     */
    private void handlePlayerState(boolean playWhenReady, int playbackState) {
        if (player == null) {
            return;
        }
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE: //1
                // A source error returns early, so the STATE_ERROR that onPlayerError publishes
                // for it is not replaced by STOPPED.
                ExoPlaybackException playbackError = player.getPlayerError();
                if (playbackError != null && playbackError.type == ExoPlaybackException.TYPE_SOURCE) {
                    return;
                }
                setSessionPlaybackState(STATE_STOPPED);
                if (config.mPlayerAnalyticsListener != null && currentChannel != null) {
                    // lastPosition is used because stopPlayer records it before clearing the
                    // items.
                    sessionExtras.putLong("position", lastPosition);
                    sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerStopEvent(currentChannel.channelKey, new Bundle(sessionExtras));
                }
                if (config.shouldRememberState && currentChannel != null && currentChannel.streamType != LIVE) {
                    ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                    return;
                }
                return;
            // Each buffering event resets duration, position and isLive to placeholder values
            // before the READY branch fills in the real ones.
            case ExoPlayer.STATE_BUFFERING: //2
                setSessionPlaybackState(STATE_BUFFERING);
                if (config.mPlayerAnalyticsListener != null && currentChannel != null) {
                    sessionExtras.putString("channelId", currentChannel.channelId);
                    sessionExtras.putLong("duration", -1L);
                    sessionExtras.putLong("position", 0L);
                    sessionExtras.putBoolean("isLive", false);
                    sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerBufferEvent(currentChannel.channelKey, new Bundle(sessionExtras));
                    return;
                }
                return;
            case ExoPlayer.STATE_READY: //3
                // Refreshes the analytics extras from the player, mapping any negative duration,
                // such as an unknown one, to -1.
                if (config.mPlayerAnalyticsListener != null) {
                    long duration = player.getDuration();
                    sessionExtras.putLong("duration", duration >= 0 ? duration : -1);
                    sessionExtras.putLong("position", player.getCurrentPosition());
                    sessionExtras.putBoolean("isLive", player.isCurrentMediaItemLive());
                }
                // READY with playWhenReady set means playback is running. READY without it means
                // paused, including after a pause request.
                if (playWhenReady) {
                    setSessionPlaybackState(STATE_PLAYING);
                    if (config.mPlayerAnalyticsListener != null && currentChannel != null) {
                        sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                        config.mPlayerAnalyticsListener.onPlayerStartEvent(currentChannel.channelKey, new Bundle(sessionExtras));
                    }
                    if (config.shouldRememberState && currentChannel != null && currentChannel.streamType != LIVE) {
                        ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                        return;
                    }
                    return;
                }
                setSessionPlaybackState(STATE_PAUSED);
                if (config.mPlayerAnalyticsListener != null && currentChannel != null) {
                    sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerPauseEvent(currentChannel.channelKey, new Bundle(sessionExtras));
                }
                if (config.shouldRememberState && currentChannel != null && currentChannel.streamType != LIVE) {
                    ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                    return;
                }
                return;
            case ExoPlayer.STATE_ENDED: //4
                setSessionPlaybackState(STATE_STOPPED);
                if (config.mPlayerAnalyticsListener != null && currentChannel != null) {
                    sessionExtras.putLong("position", player.getCurrentPosition());
                    sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerEndedEvent(currentChannel.channelKey, new Bundle(sessionExtras));
                }
                // The finished channel is remembered as complete before playStream moves
                // currentChannel on to the next item.
                if (config.shouldRememberState && currentChannel != null && currentChannel.streamType != LIVE) {
                    ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(true));
                }
                // Advances only forward with no wrap-around. Example: in a queue of three, ending
                // at index 2 plays nothing, while a current channel not in the queue gives -1 and
                // starts the item at index 0.
                int queueIndex = (int) currentQueueId();
                if (queueItems.size() > 1 && queueIndex < queueItems.size() - 1) {
                    MediaSessionCompat.QueueItem queueItem = queueItems.get(queueIndex + 1);
                    if (queueItem != null) {
                        playStream(queueItem.getDescription().getMediaId(), false);
                    }
                }
                return;
            default:
                // Any other state, including the -1 returned when no player exists, publishes
                // STATE_NONE.
                setSessionPlaybackState(STATE_NONE);
                return;
        }
    }

    /**
     * A READY player only needs play(), which continues in place. In any other state the current
     * channel is reloaded from the start, and with no current channel nothing happens.
     */
    private void resumeStream() {
        if (player == null) {
            return;
        }
        int playbackState = player.getPlaybackState();
        if (playbackState == ExoPlayer.STATE_READY) {
            lastPosition = player.getCurrentPosition();
            player.play();
        } else if (currentChannel != null) {
            playStream(currentChannel.channelId, false);
        }
    }

    /**
     * Publishes an error state with ERROR_CODE_APP_ERROR and the given text. The new state carries
     * no actions and no active queue item, replacing the previous state as a whole.
     */
    private void setErrorState(String error) {
        if (mediaSession == null) {
            return;
        }
        PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder().setState(STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        playbackBuilder.setErrorMessage(ERROR_CODE_APP_ERROR, error);
        mediaSession.setPlaybackState(playbackBuilder.build());
    }

    /**
     * Pushes title, artist, album, art and duration to the session. It needs both a session and a
     * player, and it skips metadata equal to the last pushed value. Description and album always
     * come from currentChannel, even when the title and artist come from fetched song info.
     */
    private void updateSessionMetadata(Metadata metadata) {
        if (mediaSession == null || player == null) {
            return;
        }
        if (currentMetadata != null && currentMetadata.isSame(metadata)) {
            return;
        }
        currentMetadata = metadata;
        String coverUrl = metadata.cover;
        Uri iconUri = null;
        Bitmap iconBitmap = null;
        Context context = getApplicationContext();
        // A non-empty cover wins over the interface's icon: an http value is used as a URI, and
        // anything else is looked up as a drawable name, else (an attachment id, say) left to
        // getBitmapForChannel. An empty cover goes to getIconUriForChannel and getBitmapForChannel.
        if (!StringUtils.isEmpty(coverUrl) || !(context instanceof KonsoleAutoInterface)) {
            boolean isRemote = coverUrl.startsWith("http");
            if (isRemote) {
                iconUri = Uri.parse(coverUrl);
            } else {
                Context appContext = getApplicationContext();
                if (appContext != null && appContext.getResources() != null) {
                    Resources res = appContext.getResources();
                    int resId = res.getIdentifier(coverUrl, "drawable", appContext.getPackageName());
                    if (resId != 0) {
                        iconBitmap = BitmapFactory.decodeResource(res, resId);
                    } else if (context instanceof KonsoleAutoInterface) {
                        iconBitmap = ((KonsoleAutoInterface) context).getBitmapForChannel(context, currentChannel);
                    }
                }
            }
        } else {
            KonsoleAutoInterface konsoleInterface = (KonsoleAutoInterface) context;
            iconUri = konsoleInterface.getIconUriForChannel(getApplicationContext(), currentChannel);
            if (iconUri.equals(Uri.EMPTY)) {
                iconBitmap = konsoleInterface.getBitmapForChannel(context, currentChannel);
            }
        }
        if (metadataBuilder == null) {
            metadataBuilder = new MediaMetadataCompat.Builder();
        }
        metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(METADATA_KEY_TITLE, metadata.title)
                .putString(METADATA_KEY_DISPLAY_TITLE, metadata.title)
                .putString(METADATA_KEY_ARTIST, metadata.artist)
                .putString(METADATA_KEY_DISPLAY_SUBTITLE, metadata.artist)
                .putString(METADATA_KEY_DISPLAY_DESCRIPTION, currentChannel.name)
                .putString(METADATA_KEY_ALBUM, currentChannel.name);
        // A non-empty URI wins. Otherwise the bitmap is stored, even when it is null.
        if (iconUri != null && StringUtils.isNotEmpty(iconUri.toString())) {
            metadataBuilder.putString(METADATA_KEY_ALBUM_ART_URI, iconUri.toString());
        } else {
            metadataBuilder.putBitmap(METADATA_KEY_ALBUM_ART, iconBitmap);
        }
        // Duration is published only for seekable, non-live items. Live and unseekable streams get
        // -1, so clients show no fixed length.
        if (player.isCurrentMediaItemSeekable() && !player.isCurrentMediaItemLive()) {
            metadataBuilder.putLong(METADATA_KEY_DURATION, player.getDuration());
        } else {
            metadataBuilder.putLong(METADATA_KEY_DURATION, -1L);
        }
        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Publishes the full session state: position, actions, custom seek actions, error text, queue
     * and, for playing or paused, the channel's metadata. It returns without doing anything before
     * onCreate and after onDestroy, while mediaSession is null.
     */
    private void setSessionPlaybackState(int state) {
        if (mediaSession == null) {
            return;
        }
        long position;
        if (state == STATE_PLAYING || state == STATE_PAUSED) {
            // The position is unknown for live items and when the player reports a negative
            // duration, so clients show no progress in those cases.
            position = (player == null || player.isCurrentMediaItemLive() || player.getDuration() < 0L) ? PLAYBACK_POSITION_UNKNOWN : player.getCurrentPosition();
        } else {
            position = PLAYBACK_POSITION_UNKNOWN;
        }
        List<CustomAction> customActions = new ArrayList();
        // Buffering counts as seekable only once a position has been recorded. Example: buffering
        // with lastPosition -1 after a fresh play shows no seek buttons, while buffering after a
        // seek to 30000 keeps them.
        boolean canSeek = (state == STATE_PLAYING || state == STATE_PAUSED || (state == STATE_BUFFERING && lastPosition > 0))
                && player != null
                && player.isCurrentMediaItemSeekable()
                && !player.isCurrentMediaItemLive();
        if (canSeek) {
            int rewindIcon = R.drawable.ic_rewind;
            int fastForwardIcon = R.drawable.ic_forward;
            // Numbered icons are used only when both steps match. Example: 10000 and 10000 give
            // the 10 icons, 30000 and 30000 give the 30 icons, and 10000 with 30000 give the plain
            // icons.
            if (config.rewindIncrementMs == config.fastForwardIncrementMs) {
                if (config.fastForwardIncrementMs == DEFAULT_FAST_FORWARD_MS) {
                    rewindIcon = R.drawable.ic_rewind_10;
                    fastForwardIcon = R.drawable.ic_forward_10;
                } else if (config.fastForwardIncrementMs == 30000) {
                    rewindIcon = R.drawable.ic_rewind_30;
                    fastForwardIcon = R.drawable.ic_forward_30;
                }
            }
            // The action ids "rewind" and "fast_forward" are the strings onCustomAction matches,
            // ignoring case.
            CustomAction rewindAction = new CustomAction.Builder("rewind", "zur\u00fcck", rewindIcon).build();
            customActions.add(rewindAction);
            CustomAction forwardAction = new CustomAction.Builder("fast_forward", "vor", fastForwardIcon).build();
            customActions.add(forwardAction);
        }
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setState(state, position, 1.0f).setActions(buildPlaybackActions(canSeek)).setActiveQueueItemId(currentQueueId());
        if (state == STATE_ERROR) {
            String error = getString(R.string.playback_error_message);
            // An HTTP source failure adds the no-internet line to the generic playback error text.
            if (player.getPlayerError() != null && player.getPlayerError().type == ExoPlaybackException.TYPE_SOURCE && player.getPlayerError().getSourceException() instanceof HttpDataSource.HttpDataSourceException) {
                error += "\n" + getString(R.string.no_internet_message);
            }
            builder.setErrorMessage(ERROR_CODE_UNKNOWN_ERROR, error);
        }
        for (CustomAction customAction : customActions) {
            builder.addCustomAction(customAction);
        }
        mediaSession.setPlaybackState(builder.build());
        // The queue is sent again on every state change, and an empty queue is sent as null so
        // clients hide the queue view.
        if (queueItems.size() > 0) {
            mediaSession.setQueue(queueItems);
            mediaSession.setQueueTitle(getString(R.string.playing_queue_title));
        } else {
            mediaSession.setQueue(null);
        }
        if (currentChannel != null && (state == STATE_PLAYING || state == STATE_PAUSED)) {
            updateSessionMetadata(new Metadata.Builder()
                    .setTitle(currentChannel.name)
                    .setArtist(currentChannel.shortDesc)
                    .setCover(currentChannel.coverUrl)
                    .setChannel(currentChannel)
                    .build());
        }
    }

    /**
     * Posts one report ten seconds ahead. It does nothing once progressHandler has been nulled by
     * onDestroy or onTaskRemoved.
     */
    private void scheduleProgress() {
        if (progressHandler != null) {
            progressHandler.postDelayed(progressRunnable, 10000L);
        }
    }

    /**
     * Records the position, stops and empties the player but keeps it allocated, so the next
     * playStream reuses it without initPlayer.
     */
    private void stopPlayer() {
        if (player != null) {
            lastPosition = player.getCurrentPosition();
            player.stop();
            player.clearMediaItems();
        }
    }

    /**
     * A null argument restores the defaults. Settings read only when the player is built, such as
     * debug logging, take effect only for a later player.
     */
    public static void setConfig(KonsoleAutoConfig config) {
        KonsoleAutoService.config = config == null ? new KonsoleAutoConfig() : config;
    }

    /**
     * This and the other listener overrides that only call the interface default keep its empty
     * behaviour; only the overrides with their own bodies act on player events.
     */
    @Override
    public void onAudioAttributesChanged(AudioAttributes attributes) {
        Player.Listener.super.onAudioAttributesChanged(attributes);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    /**
     * Only the id index is cleared. channels, the queue and currentChannel stay, so lookups by id
     * fail until the next successful fetch.
     */
    @Override
    public void onChannelsFetchError() {
        channelMap.clear();
    }

    @Override
    public void onChannelsFetched(List<ChannelModel> channelList) {
        channelMap.clear();
        channels = new ArrayList<>(channelList);
        indexChannels(channelMap, channelList);
    }

    /**
     * The order matters. The map exists before any browse callback, the session exists before the
     * first state is published, and the player exists before commands arrive. The progress loop
     * starts only if shouldRememberState is set at creation time.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        progressHandler = new Handler();
        channelMap = new LinkedHashMap<>();
        channels = new ArrayList<>();
        currentChannel = null;
        currentMetadata = null;
        metadataBuilder = null;
        mediaSession = new MediaSessionCompat(this, "KonsoleAutoService");
        // Hands the session token to the browser service so connected clients can reach this
        // session's controls.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(sessionCallback);
        setSessionPlaybackState(STATE_NONE);
        initPlayer();
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Listens for connectivity broadcasts that feed networkLost and resumePending.
        registerReceiver(networkReceiver, filter);
        pollHandler = new Handler(new MetadataPollCallback());
        sessionExtras.clear();
        if (config.shouldRememberState) {
            scheduleProgress();
        }
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override
    public void onCues(List<Cue> cues) {
        Player.Listener.super.onCues(cues);
    }

    /**
     * Tears down in roughly the reverse order of onCreate and leaves every reference null or
     * empty, so late callbacks find no session or handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        networkReceiver = null;
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
        if (pollHandler != null) {
            pollHandler.removeMessages(0);
            pollHandler = null;
        }
        if (queueItems != null) {
            queueItems.clear();
        }
        if (channels != null) {
            channels.clear();
        }
        if (channelMap != null) {
            channelMap.clear();
        }
        currentChannel = null;
        currentMetadata = null;
        metadataBuilder = null;
        sessionExtras.clear();
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        progressHandler = null;
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    /**
     * @param clientPackageName The package name of the application which is requesting access to
     *                          browse media.
     * @param clientUid         The uid of the application which is requesting access to browse
     *                          media.
     * @param rootHints         An optional bundle of service-specific arguments to send to the media
     *                          browser service when connecting and retrieving the root id for
     *                          browsing, or null if none. The contents of this bundle may affect
     *                          the information returned when browsing.
     */
    @Nullable
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client is accepted with the same root. The extras advertise content-style support,
        // list layout for both kinds of top-level children, and no search or recent support.
        Bundle extras = new Bundle();
        extras.putBoolean(CONTENT_STYLE_SUPPORTED, true);
        extras.putBoolean(MEDIA_SEARCH_SUPPORTED, false);
        extras.putBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT, false);
        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST);
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_LIST);
        // A request for recent media gets the root id "@empty@". onLoadChildren finds no such
        // channel and answers it with an empty list.
        if (rootHints != null && rootHints.getBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT)) {
            return new MediaBrowserServiceCompat.BrowserRoot("@empty@", extras);
        }
        return new MediaBrowserServiceCompat.BrowserRoot("/", extras);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    /**
     * @param parentId  The id of the parent media item whose children are to be queried.
     * @param result    The Result to send the list of children to.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Answers browse requests. Without the application implementing KonsoleAutoInterface the
        // result is null.
        Context appContext = getApplicationContext();
        if (!(appContext instanceof KonsoleAutoInterface)) {
            result.sendResult(null);
            return;
        }
        KonsoleAutoInterface konsoleInterface = (KonsoleAutoInterface) appContext;
        List mediaItems = new ArrayList();
        if (StringUtils.equals(parentId, "/")) {
            // detach lets the fetch finish on a background thread. FetchChannelsTask then sends
            // the result itself and, through this listener, refreshes channelMap.
            result.detach();
            FetchChannelsTask rootTask = new FetchChannelsTask(this, konsoleInterface, result);
            rootTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        ChannelModel parentChannel = channelMap.get(parentId);
        if (parentChannel != null && parentChannel.isBrowsable) {
            // A browsable channel whose children are not loaded yet is fetched asynchronously.
            // onSubChannelsFetched then indexes the children.
            if (parentChannel.subChannels == null || parentChannel.subChannels.size() <= 0) {
                result.detach();
                FetchChannelsTask subTask = new FetchChannelsTask(this, konsoleInterface, result, parentChannel);
                subTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            } else {
                mediaItems.addAll(buildMediaItems(this, konsoleInterface, parentChannel.subChannels));
                // Browsing a level with known children makes that level the list a later
                // onPlayFromMediaId turns into the queue.
                channels = new ArrayList<>(parentChannel.subChannels);
            }
        }
        // Unknown ids and playable channels fall through to an empty list.
        result.sendResult(mediaItems);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void onMetadata(@NonNull androidx.media3.common.Metadata metadata) {
        if (metadata.length() > 0) {
            for (int i = 0; i < metadata.length(); i++) {
                androidx.media3.common.Metadata.Entry entry = metadata.get(i);
                if (entry instanceof IcyInfo) {
                    IcyInfo icyInfo = (IcyInfo) entry;
                    if (StringUtils.isEmpty(icyInfo.title)) {
                        return;
                    }
                    Context appContext = getApplicationContext();
                    if (appContext instanceof KonsoleAutoInterface) {
                        KonsoleAutoInterface konsoleInterface = (KonsoleAutoInterface) appContext;
                        String title = icyInfo.title.trim();
                        // ICY titles are usually "artist - song"
                        String[] titleParts = title.split("-");
                        // Pairs are (song, artist). Example: "Artist - Song" gives ("Song",
                        // "Artist"), "A - B - C" gives ("B", "A"), a title without a dash gives
                        // (title, ""), and "-" splits into no parts, giving ("", "").
                        Pair parts = titleParts.length >= 2
                                ? new Pair<>(titleParts[1].trim(), titleParts[0].trim()) :
                                titleParts.length == 1
                                ? new Pair<>(titleParts[0].trim(), "")
                                : new Pair<>("", "");
                        // The lookup receives the channel current at this moment; its answer comes
                        // back through onStreamMetadataFetched.
                        FetchSongInfoTask songTask = new FetchSongInfoTask(this, konsoleInterface, parts, currentChannel);
                        songTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        if (config.mPlayerAnalyticsListener != null) {
                            long duration = player.getDuration();
                            sessionExtras.putLong("duration", duration < 0 ? -1 : duration);
                            sessionExtras.putBoolean("isLive", player.isCurrentMediaItemLive());
                            sessionExtras.putLong("position", player.getCurrentPosition());
                            sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                            config.mPlayerAnalyticsListener.onPlayerMetadataEvent(currentChannel.channelKey, new Pair(icyInfo.title, icyInfo.url), new Bundle(sessionExtras));
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the player's current state, so a play or pause toggle while READY becomes PLAYING or
     * PAUSED.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        handlePlayerState(playWhenReady, currentPlaybackState());
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    /**
     * Reads playWhenReady from the player, so a missing player counts as not playing.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        handlePlayerState(isPlayWhenReady(), state);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    /**
     * Publishes the error and stops song-info polling. If the network dropped while playing and
     * retryWhenNetworkRestored is on, it arms resumePending and saves the position for
     * NetworkChangeReceiver.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        if (config.retryWhenNetworkRestored && networkLost) {
            resumePending = true;
            networkLost = false;
            lastPosition = player.getCurrentPosition();
        }
        setSessionPlaybackState(STATE_ERROR);
        pollHandler.removeMessages(0);

        if (config.mPlayerAnalyticsListener != null) {
            long duration = player.getDuration();
            sessionExtras.putLong("duration", duration < 0 ? -1 : duration);
            sessionExtras.putLong("position", player.getCurrentPosition());
            sessionExtras.putBoolean("isLive", player.isCurrentMediaItemLive());
            sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
            config.mPlayerAnalyticsListener.onPlayerErrorEvent(currentChannel.channelKey, error.getMessage(), new Bundle(sessionExtras));
        }
        // Falling behind the live window on a playable current channel restarts the same stream
        // right away, without waiting for the network.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player != null && currentChannel != null && !currentChannel.isBrowsable) {
            // Reloads from the start of the live window through the usual playStream path.
            playStream(currentChannel.channelId, false);
        }
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    /**
     * @param timeline The latest timeline. Never null, but may be empty.
     * @param reason   The {@link Player.TimelineChangeReason} responsible for this timeline change.
     */
    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    /**
     * @param intent  The original {@link Intent} that was passed to {@link
     *                Context#startService(Intent)}. May be null if the service is being restarted
     *                after its process has gone away, and it had previously returned anything except
     *                {@link #START_STICKY_COMPATIBILITY}.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start. Use with
     *                {@link #stopSelfResult(int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No intent actions are handled; the superclass result is returned as it stands.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Song info arriving while the session is inactive, as after onStop, or after the player is
     * gone is dropped.
     */
    @Override
    public void onStreamMetadataFetched(Metadata streamMetadata) {
        if (mediaSession != null && mediaSession.isActive() && player != null) {
            updateSessionMetadata(streamMetadata);
        }
    }

    /**
     * @param parentId    id of the parent channel
     * @param channelList sub channel items
     */
    @Override
    public void onSubChannelsFetched(String parentId, List<ChannelModel> channelList) {
        // Unlike onChannelsFetched, the index is only extended, so ids from other levels stay
        // resolvable. channels becomes this level for the next queue build.
        channels = new ArrayList<>(channelList);
        indexChannels(channelMap, channelList);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    /**
     * @param rootIntent The original root Intent that was used to launch the task that is being
     *                   removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Releases the player and session and ends the progress loop. Afterwards mediaSession is
        // null, so every state and metadata publisher returns early.
        super.onTaskRemoved(rootIntent);
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = null;
        currentChannel = null;
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        progressHandler = null;
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }

    /**
     * Load error policy whose minimum retry count and retry delay are read from the current config
     * on every call.
     */
    static class RetryLoadPolicy extends DefaultLoadErrorHandlingPolicy {
        public RetryLoadPolicy() {
            super();
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            return getConfig().retryCount;
        }

        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            // Returns the same delay for every load error, so every error type is waited on for
            // the same time.
            return getConfig().retryDelay;
        }
    }

    /**
     * Tunables read by the service at call time. The constructors are private, so callers get
     * instances only through Builder or as the default created by the service.
     */
    public static class KonsoleAutoConfig {
        public int retryCount;
        public long retryDelay;
        public boolean retryWhenNetworkRestored;
        public PlayerAnalyticsListener mPlayerAnalyticsListener;
        public boolean shouldRememberState;
        public long fastForwardIncrementMs;
        public long rewindIncrementMs;
        public boolean enableExoPlayerDebugLogging;

        /**
         * Defaults: five retries three seconds apart, retry after the network returns, ten-second
         * seek steps, no position memory, no analytics and no debug logging.
         */
        private KonsoleAutoConfig() {
            this.retryCount = 5;
            this.retryDelay = 3000L;
            this.retryWhenNetworkRestored = true;
            this.mPlayerAnalyticsListener = null;
            this.shouldRememberState = false;
            this.fastForwardIncrementMs = KonsoleAutoService.DEFAULT_FAST_FORWARD_MS;
            this.rewindIncrementMs = KonsoleAutoService.DEFAULT_REWIND_MS;
            this.enableExoPlayerDebugLogging = false;
        }

        private KonsoleAutoConfig(int retryCount, long retryDelay, boolean retryOnNetworkRestore, PlayerAnalyticsListener listener, long fastForwardIncrementMs, long rewindIncrementMs, boolean shouldRememberState, boolean enableExoPlayerDebugLogging) {
            this.retryCount = retryCount;
            this.retryDelay = retryDelay;
            this.retryWhenNetworkRestored = retryOnNetworkRestore;
            this.mPlayerAnalyticsListener = listener;
            this.fastForwardIncrementMs = fastForwardIncrementMs;
            this.rewindIncrementMs = rewindIncrementMs;
            this.shouldRememberState = shouldRememberState;
            this.enableExoPlayerDebugLogging = enableExoPlayerDebugLogging;
        }

        public long getFastForwardIncrementMs() {
            return this.fastForwardIncrementMs;
        }

        public int getRetryCount() {
            return this.retryCount;
        }

        public long getRetryDelay() {
            return this.retryDelay;
        }

        public long getRewindIncrementMs() {
            return this.rewindIncrementMs;
        }

        public boolean isRetryWhenNetworkRestored() {
            return this.retryWhenNetworkRestored;
        }

        public static class Builder {
            int retryCount = 5;
            long retryDelay = 3000L;
            boolean retryWhenNetworkRestored = true;
            long fastForwardIncrementMs = DEFAULT_FAST_FORWARD_MS;
            long rewindIncrementMs = DEFAULT_REWIND_MS;
            boolean shouldRememberState = false;
            PlayerAnalyticsListener playerAnalyticsListener = null;
            boolean enableExoPlayerDebugLogging = false;

            public KonsoleAutoConfig build() {
                // Out-of-range values fall back to defaults instead of failing. Example: a retry
                // delay of 500 becomes 3000 while 501 is kept, and a seek step of 0 or less
                // becomes 10000.
                if (this.retryCount <= 0) {
                    this.retryCount = 5;
                }
                if (this.retryDelay <= 500L) {
                    this.retryDelay = 3000L;
                }
                if (this.fastForwardIncrementMs <= 0L) {
                    this.fastForwardIncrementMs = DEFAULT_FAST_FORWARD_MS;
                }
                if (this.rewindIncrementMs <= 0L) {
                    this.rewindIncrementMs = DEFAULT_REWIND_MS;
                }
                KonsoleAutoConfig config = new KonsoleAutoConfig(this.retryCount, this.retryDelay, this.retryWhenNetworkRestored, this.playerAnalyticsListener, this.fastForwardIncrementMs, this.rewindIncrementMs, this.shouldRememberState, this.enableExoPlayerDebugLogging);
                return config;
            }

            public Builder setEnableExoPlayerDebugLogging(boolean enableExoPlayerDebugLogging) {
                this.enableExoPlayerDebugLogging = enableExoPlayerDebugLogging;
                return this;
            }

            public Builder setFastForwardIncrementMs(long fastForwardIncrementMs) {
                this.fastForwardIncrementMs = fastForwardIncrementMs;
                return this;
            }

            public Builder setPlayerAnalyticsListener(PlayerAnalyticsListener analyticsListener) {
                this.playerAnalyticsListener = analyticsListener;
                return this;
            }

            public Builder setRetryCount(int retryCount) {
                this.retryCount = retryCount;
                return this;
            }

            public Builder setRetryDelay(long retryDelay) {
                this.retryDelay = retryDelay;
                return this;
            }

            public Builder setRetryWhenNetworkRestored(boolean retryWhenNetworkRestored) {
                this.retryWhenNetworkRestored = retryWhenNetworkRestored;
                return this;
            }

            public Builder setRewindIncrementMs(long rewindIncrementMs) {
                this.rewindIncrementMs = rewindIncrementMs;
                return this;
            }

            public Builder setShouldRememberState(boolean shouldRememberState) {
                this.shouldRememberState = shouldRememberState;
                return this;
            }
        }
    }

    /**
     * Handler callback for song-info polling on channels that do not use ICY metadata. Each
     * message starts a lookup with an empty query pair and, while such a channel is current, posts
     * the next poll 20 seconds later. Play and skip commands post the first poll after two
     * seconds.
     */
    class MetadataPollCallback implements Handler.Callback {
        public MetadataPollCallback() {
        }

        @Override
        public boolean handleMessage(Message message) {
            Context context = getApplicationContext();
            if (context instanceof KonsoleAutoInterface) {
                KonsoleAutoInterface konsoleInterface = (KonsoleAutoInterface) context;
                FetchSongInfoTask songInfoTask = new FetchSongInfoTask(KonsoleAutoService.this, konsoleInterface, new Pair(null, null), currentChannel);
                songInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                // Removing before sending keeps at most one pending poll.
                pollHandler.removeMessages(0);
                pollHandler.sendEmptyMessageDelayed(0, 20000L);
            }
            return true;
        }
    }

    /**
     * Tracks connectivity changes. A loss while playing marks networkLost, and a restored network
     * with resumePending reloads the current channel.
     */
    final class NetworkChangeReceiver extends BroadcastReceiver {
        public NetworkChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            boolean isNetworkAvailable = KonsoleAutoService.this.isNetworkAvailable(context.getApplicationContext());
            if (!isNetworkAvailable && player != null && player.isPlaying()) {
                networkLost = true;
            } else if (isNetworkAvailable && resumePending) {
                resumePending = false;
                if (player != null && currentChannel != null) {
                    playStream(currentChannel.channelId, false);
                    // This seek runs after playStream and so replaces any position playStream
                    // sought to from remembered state.
                    if (lastPosition > 0) {
                        player.seekTo(lastPosition);
                    }
                }
            }
        }
    }

    /**
     * Maps controller commands to player actions. Skip, pick and search commands reset
     * lastPosition and resumePending, and the play-type commands restart song-info polling for
     * channels without ICY metadata.
     */
    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {

        // Clamps the target to the item's range. Example: position 5000 with offset -10000 seeks
        // to 0, and position 55000 with offset +10000 and duration 60000 seeks to 60000. An unset
        // duration has no upper bound.
        private void seekByOffset(Player player, long offset) {
            long duration;
            long position = player.getCurrentPosition() + offset;
            duration = player.getDuration();
            if (duration != C.TIME_UNSET) {
                position = Math.min(position, duration);
            }
            position = Math.max(position, 0);
            player.seekTo(position);
            lastPosition = position;
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            if (StringUtils.equalsIgnoreCase(action, "rewind")) {
                onRewind();
            } else if (StringUtils.equalsIgnoreCase(action, "fast_forward")) {
                onFastForward();
            }
        }

        @Override
        public void onFastForward() {
            super.onFastForward();
            if (player != null && player.isCurrentMediaItemSeekable()) {
                seekByOffset(player, config.fastForwardIncrementMs);
                if (config.mPlayerAnalyticsListener != null) {
                    sessionExtras.putLong("position", player.getCurrentPosition());
                    sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerSeekForward(currentChannel.channelKey, new Bundle(sessionExtras));
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            pausePlayer();
            if (pollHandler != null) {
                pollHandler.removeMessages(0);
            }
        }

        @Override
        public void onPlay() {
            super.onPlay();
            // Cleared first, then resumeStream overwrites it with the current position when the
            // player is READY.
            lastPosition = -1;
            resumeStream();
            if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                pollHandler.removeMessages(0);
                pollHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            lastPosition = -1;
            resumePending = false;
            if (currentChannel != null && config.shouldRememberState && currentChannel.streamType != LIVE) {
                ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
            }
            playStream(mediaId, true);
            if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                pollHandler.removeMessages(0);
                pollHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            List<ChannelModel> playableChannels = SearchUtil.extractPlayableChannels(new ArrayList<>(channelMap.values()));
            if (playableChannels.isEmpty()) {
                setErrorState(getString(R.string.auto_search_results_empty_msg));
                return;
            }
            String searchText = query != null ? query.trim() : "";
            ChannelModel matchedChannel;
            if (!StringUtils.isEmpty(searchText) && !StringUtils.equalsIgnoreCase(searchText, "false")) {
                matchedChannel = SearchUtil.getChannelFromQuery(playableChannels, searchText);
            } else {
                matchedChannel = playableChannels.get(0); // no usable query: play the first playable channel
            }
            if (matchedChannel == null) {
                setErrorState(getString(R.string.auto_search_results_empty_msg));
                return;
            }
            if (matchedChannel.isBrowsable) {
                setErrorState(getString(R.string.auto_search_results_empty_msg));
                return;
            }
            lastPosition = -1;
            resumePending = false;
            // The queue is emptied because search playback does not build one, so no skip actions
            // are offered for this channel.
            queueItems.clear();
            if (currentChannel != null && config.shouldRememberState && currentChannel.streamType != LIVE) {
                ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
            }
            playStream(matchedChannel.channelId, false);
            if (pollHandler != null && currentChannel != null && !currentChannel.fetchIcyMetadata) {
                pollHandler.removeMessages(0);
                pollHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }

        @Override
        public void onPrepare() {
            super.onPrepare();
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            super.onPrepareFromSearch(query, extras);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            super.onPrepareFromUri(uri, extras);
        }

        @Override
        public void onRewind() {
            super.onRewind();
            if (player != null && player.isCurrentMediaItemSeekable()) {
                seekByOffset(player, -config.rewindIncrementMs);
                if (config.mPlayerAnalyticsListener != null) {
                    sessionExtras.putLong("position", player.getCurrentPosition());
                    sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerSeekRewind(currentChannel.channelKey, new Bundle(sessionExtras));
                }
            }
        }

        @Override
        public void onSeekTo(long position) {
            super.onSeekTo(position);
            if (player != null && player.isCurrentMediaItemSeekable()) {
                lastPosition = position;
                player.seekTo(position);
                // A paused player stays paused after the seek.
                setSessionPlaybackState(isPlayWhenReady() ? STATE_PLAYING : STATE_PAUSED);
                if (config.mPlayerAnalyticsListener != null) {
                    sessionExtras.putLong("position", player.getCurrentPosition());
                    sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerSeekEvent(currentChannel.channelKey, position, new Bundle(sessionExtras));
                }
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            lastPosition = -1;
            resumePending = false;
            ChannelModel nextChannel = nextChannel();
            if (nextChannel != null) {
                if (config.shouldRememberState && currentChannel.streamType != LIVE) {
                    ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                }
                playStream(nextChannel.channelId, false);
                if (config.mPlayerAnalyticsListener != null) {
                    sessionExtras.putLong("position", player.getCurrentPosition());
                    sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerSkipToNext(currentChannel.channelKey, new Bundle(sessionExtras));
                }
            }
            if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                pollHandler.removeMessages(0);
                pollHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            lastPosition = -1;
            resumePending = false;
            ChannelModel previousChannel = previousChannel();
            if (previousChannel != null) {
                if (config.shouldRememberState && currentChannel.streamType != LIVE) {
                    ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                }
                playStream(previousChannel.channelId, false);
                if (config.mPlayerAnalyticsListener != null) {
                    sessionExtras.putLong("position", player.getCurrentPosition());
                    sessionExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerSkipToPrevious(currentChannel.channelKey, new Bundle(sessionExtras));
                }
            }
            if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                pollHandler.removeMessages(0);
                pollHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }

        @Override
        public void onSkipToQueueItem(long index) {
            super.onSkipToQueueItem(index);
            if (config.shouldRememberState && currentChannel.streamType != LIVE) {
                ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
            }
            for (MediaSessionCompat.QueueItem queueItem : queueItems) {
                if (index == queueItem.getQueueId()) {
                    lastPosition = -1;
                    resumePending = false;
                    playStream(queueItem.getDescription().getMediaId(), false);
                    break;
                }
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            stopPlayer();
            pollHandler.removeMessages(0);
            mediaSession.setActive(false);
        }
    };
}
