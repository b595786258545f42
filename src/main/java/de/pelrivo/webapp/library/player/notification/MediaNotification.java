/*
 * Builds and posts the app's one media-playback notification and keeps its controls, title, artist
 * and cover in step with the player. A lazily created singleton holds the state. After with()
 * supplies a Context, the setters and updateMetaData store title, artist and cover, and
 * buildNotification turns them, plus the playing, seekable and live flags, into a media-style
 * notification. show() and the update methods then post it under one fixed id. The reused
 * builder's extras remember the last flags, so rebuilds made while the player service is unbound
 * keep the same controls, and every posting method returns early while video is fullscreen or
 * before the player is set up.
 */
package de.pelrivo.webapp.library.player.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.Picasso;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Callers reach this through getInstance() rather than the constructor, so title, cover, builder
 * and the shown flag carry over between playback events.
 */
public class MediaNotification {

    private static final String TAG = "MediaNotification";
    /**
     * Last successfully built notification. buildNotification returns it even when a rebuild
     * throws, so a failed rebuild yields the previous one, or null before any build succeeded.
     */
    Notification notification;
    /**
     * Null or empty makes the getters fall back to string resources; reset() stores "" to trigger
     * that fallback.
     */
    String contentTitle;
    String contentText;
    /**
     * Cached cover bitmap; null makes getLargeIcon() decode the resource helper's default icon.
     */
    Bitmap largeIcon;
    /**
     * 0 means unset, which makes getSmallIcon() take the resource helper's default on first read.
     */
    int smallIcon = 0;
    /**
     * Created once in buildNotification and reused afterwards; reset() drops it, which also
     * discards the flags saved in its extras.
     */
    NotificationCompat.Builder notificationBuilder = null;
    /**
     * Last cover source given to setLargeIconURL: an http value is downloaded with Picasso,
     * anything else is looked up as a document in the image store. updateMetaData compares against
     * it to spot a cover change, and the download callback compares against it to drop stale
     * results.
     */
    String largeIconURL;
    public static final String OPEN_PLAYER = "webview.open.player";
    /**
     * Re-fetched from the Context before each use, so it only caches the system service between
     * calls.
     */
    private static NotificationManager notificationManager;
    private static MediaNotification instance;
    /**
     * Set true by show() and updateForNotificationPlayStop, cleared by reset() and hide(); hide()
     * does nothing while it is false, and setSmallIcon() only reposts while it is true.
     */
    private boolean isShown;
    private Context context;
    /**
     * Every notify and cancel uses this id, so each post replaces the single notification instead
     * of adding a second one.
     */
    private static final int notificationId = 1;

    /**
     * Must run before anything that builds, posts or loads a cover, since all of those read
     * context; returning this lets it chain after getInstance().
     */
    public MediaNotification with(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Creates the instance on first call and returns the same one afterwards; a fresh instance has
     * no Context until with() is called.
     */
    public static MediaNotification getInstance() {

        if (instance == null) {
            instance = new MediaNotification();
        }
        return instance;
    }

    /**
     * Assembles the notification from the current title, text, icons and a freshly computed action
     * list, reusing one builder across calls. The suppression covers the direct use of the
     * builder's restricted mActions list below. Any exception is printed and the previously built
     * notification is returned instead.
     */
    @SuppressLint("RestrictedApi")
    public Notification buildNotification(boolean isPlaying, boolean canSeek, boolean isLive) {

        try {
            // isLive is passed as the forceOnlyPlayStop argument, so live streams get the
            // configurable live layout rather than the plain seekable or non-seekable one.
            List<NotificationCompat.Action> actions = getCurrentPlayerActions(isPlaying, canSeek, isLive);
            // Reusing the builder keeps the extras and settings from the last build; only a
            // reset() makes a new one.
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(context, Application.MEDIA_NOTIFICATION_CHANNEL_ID);
            }
            Intent intent = new Intent(context, MainActivity.class); // Your activity in app which you want to show on tap on  notification

            int flag;
            // FLAG_IMMUTABLE exists only from API 23, and newer platform versions reject a
            // PendingIntent that states no mutability, so it is added wherever available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT; // Android API Level 23+
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every
            // rebuild instead of creating a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flag);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(getSmallIcon());
            // addAction appends, so without clearing, each rebuild of the reused builder would
            // pile new buttons on top of the old ones.
            notificationBuilder.mActions.clear();
            //Now we create the new set of actions
            for (NotificationCompat.Action action : actions) {
                notificationBuilder.addAction(action);
            }

            //Save can seek, is live, isPlaying in the notification extras
            Bundle bundle = new Bundle();
            // These keys are read back by show(), updateMetaData(),
            // updateForNotificationPlayStop(), updateNotificationFromService() and
            // isNotificationBuilderLiveStream() when they can't ask the service; renaming one
            // means renaming every read.
            bundle.putBoolean("canSeek", canSeek);
            bundle.putBoolean("isLive", isLive);
            bundle.putBoolean("isPlaying", isPlaying);
            notificationBuilder.setExtras(bundle);

            androidx.media.app.NotificationCompat.MediaStyle mediastyle = new androidx.media.app.NotificationCompat.MediaStyle();
            // Recomputed here to pick the compact-view slots; it matches the value
            // getCurrentPlayerActions used when building the list.
            boolean hasPlaylist = Player.getInstance().getMetaData() != null
                    && Player.getInstance().getMetaData().hasPlaylist;
            int actionSize = actions.size();
            // Middle index of the list, where getNotificationActions places the play, pause or
            // stop button; with one action it is 0.
            int playPausePosition = actionSize / 2;
            // Actions are ordered rewind, prev, play/pause/stop, next, fast-forward with optional
            // pairs. Three actions (rewind, pause, forward, or prev, play, next) show all three.
            // Five actions with a playlist show indices 0, 2 and 4: rewind, the middle button and
            // fast-forward. A lone stop or play button falls to the last branch at index 0.
            if (actions.size() == 3) {
                mediastyle.setShowActionsInCompactView(0, 1, 2);
            } else if (actions.size() > 3 && hasPlaylist) {
                mediastyle.setShowActionsInCompactView(0, 2, 4);
            } else {
                mediastyle.setShowActionsInCompactView(playPausePosition);
            }
            // Attaching the session token lets the system tie this notification to the player's
            // media session; without a token the notification still builds, just unlinked.
            MediaSessionCompat.Token token = Player.getInstance().getMediaSessionToken();
            if (token != null) {
                mediastyle.setMediaSession(token);
            }
            notificationBuilder.setStyle(mediastyle);

            notificationBuilder.setContentTitle(getContentTitle());
            notificationBuilder.setContentText(getContentText());
            // Decodes the default icon if no cover has been set, so the large icon is never left
            // empty by this call.
            notificationBuilder.setLargeIcon(getLargeIcon());
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(Application.MEDIA_NOTIFICATION_CHANNEL_ID);
            }

            // Stored in the field as well, so getNotification() and later failed builds return
            // this result.
            notification = notificationBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

    /**
     * Returns the stored artist text, first replacing null or empty with the app name resource;
     * the fallback is written back, so it stays until a setter or updateMetaData replaces it.
     */
    public String getContentText() {
        if (contentText == null || contentText.isEmpty()) {
            contentText = context.getString(R.string.app_name);
        }
        return contentText;
    }

    /**
     * Same pattern as getContentText, with the player notification title resource as the fallback.
     */
    public String getContentTitle() {
        if (contentTitle == null || contentTitle.isEmpty()) {
            contentTitle = context.getString(R.string.player_notification_title);
        }
        return contentTitle;
    }

    /**
     * Picks which buttons to show from playing, seekable and live state plus app configuration,
     * then lets getNotificationActions order them. Seekable non-live content always gets rewind,
     * pause and fast-forward; non-seekable non-live content gets stop; live content follows the
     * configuration flags. A paused state always shows Play in the middle slot.
     */
    public List<NotificationCompat.Action> getCurrentPlayerActions(
            boolean isPlaying, boolean isSeekable,
            boolean forceOnlyPlayStop) {

        List<NotificationCompat.Action> actions = new ArrayList<>();
        boolean hasPlaylist = Player.getInstance().getMetaData() != null
                && Player.getInstance().getMetaData().hasPlaylist;

        AppConfig appConfig = Application.getInstance().getAppConfig();

        // Seek buttons on live streams need both a seekable stream and the configuration switch;
        // either one false hides them.
        boolean showFastFwdAndRewindActionsForLiveVideoStreams = isSeekable
                && appConfig.showNotificationFastFwdAndRewindActionsForSeekableLiveStreams();

        // These two are complements of the same setting, so exactly one of pause and stop is
        // offered for live streams.
        boolean showPauseButtonWithStopIconForSeekableStreams =
                appConfig.showNotificationPauseForLiveStreams();
        boolean showStopButtonForNonSeekableStreams =
                !appConfig.showNotificationPauseForLiveStreams();
        // When not playing, getNotificationActions shows Play and ignores the pause and stop
        // flags.
        boolean showPlayButton = !isPlaying;

        // Example: a playing live stream with the pause setting on and the stop-icon setting on
        // gets a Pause action drawn with the stop icon; with the pause setting off it gets a plain
        // Stop.
        if (forceOnlyPlayStop) {
            actions = getNotificationActions(
                    showPlayButton,
                    showPauseButtonWithStopIconForSeekableStreams,
                    showStopButtonForNonSeekableStreams,
                    showFastFwdAndRewindActionsForLiveVideoStreams,
                    hasPlaylist,
                    showPauseButtonWithStopIconForSeekableStreams
                            ? appConfig.showStopIconForLiveStreamsWithPauseAction() : false);
        } else if (isSeekable) {
            // Seekable, not live: pause plus rewind and fast-forward, and never the stop-icon
            // variant.
            actions = getNotificationActions(showPlayButton, true,
                    false, true, hasPlaylist, false);
        } else {
            // Not seekable, not live: a stop button only, plus prev and next when a playlist
            // exists.
            actions = getNotificationActions(showPlayButton, false,
                    true, false, hasPlaylist, false);
        }
        return actions;
    }

    /**
     * Lazily decodes the resource helper's default large icon when no cover is cached, and keeps
     * it until setLargeIcon or reset replaces it.
     */
    public Bitmap getLargeIcon() {
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    Application.getResourceHelper().getNotificationLargeIcon());
        }
        return largeIcon;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Returns the live builder; changes made through it show up in the next build because
     * buildNotification reuses the same builder.
     */
    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    private NotificationCompat.Action.Builder getRewindAction() {
        return getAction(PlaybackStateCompat.ACTION_REWIND, R.drawable.ic_notification_skip_back,
                "rewind");
    }

    public int getNotficationID() {
        return notificationId;
    }

    private NotificationCompat.Action.Builder getPlayAction() {
        return getAction(PlaybackStateCompat.ACTION_PLAY, R.drawable.ic_notification_play, "Play");
    }

    private NotificationCompat.Action.Builder getPauseAction() {
        return getAction(PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_pause, "Pause");
    }

    private NotificationCompat.Action.Builder getStopAction() {
        return getAction(PlaybackStateCompat.ACTION_STOP, R.drawable.ic_notification_stop, "Stop");
    }

    private NotificationCompat.Action.Builder getFastForwardAction() {
        return getAction(PlaybackStateCompat.ACTION_FAST_FORWARD, R.drawable.ic_notification_skip_for,
                "forward");
    }

    private NotificationCompat.Action.Builder getSkipToPrevAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, R.drawable.ic_notification_skip_prev,
                "Prev");
    }

    private NotificationCompat.Action.Builder getSkipToNextAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, R.drawable.ic_notification_skip_next,
                "Next");
    }

    /**
     * Sends ACTION_PAUSE like getPauseAction but shows the stop icon and the title Stop, so the
     * player pauses while the button looks like stop.
     */
    private NotificationCompat.Action.Builder getPauseActionWithStopIcon() {
        return getAction(PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_stop, "Stop");
    }

    /**
     * Each button fires a media-button PendingIntent for the given playback action, so taps reach
     * the media session through MediaButtonReceiver rather than a custom broadcast.
     */
    private NotificationCompat.Action.Builder getAction(@PlaybackStateCompat.MediaKeyAction long actionKey,
                                                        int iconResId, CharSequence title) {

        PendingIntent pendingAction =
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, actionKey);
        return new NotificationCompat.Action.Builder(iconResId, title, pendingAction);
    }

    /**
     * Builds the list symmetrically around the middle button: rewind and prev before it, next and
     * fast-forward after it, so the middle index is always size / 2. Example: playing, seekable,
     * with a playlist gives rewind, prev, pause, next, forward, five actions with pause at index
     * 2.
     */
    private List<NotificationCompat.Action> getNotificationActions(
            boolean showPlayButton, boolean showPauseButton,
            boolean showStopButton, boolean showFastFwdAndRewindButtons,
            boolean hasPlaylist, boolean showPauseButtonWithStopIcon) {

        List<NotificationCompat.Action> actions = new ArrayList<>();
        if (showFastFwdAndRewindButtons) {
            actions.add(getRewindAction().build());
        }

        if (hasPlaylist) {
            actions.add(getSkipToPrevAction().build());
        }

        // Play wins whenever playback is stopped. Otherwise stop takes precedence over pause, so
        // pause appears only when showStopButton is false.
        if (showPlayButton) {
            actions.add(getPlayAction().build());
        } else if (showPauseButton || showStopButton) {
            if (showStopButton) {
                actions.add(getStopAction().build());
            } else if (showPauseButton) {
                if (showPauseButtonWithStopIcon) {
                    actions.add(getPauseActionWithStopIcon().build());
                } else {
                    actions.add(getPauseAction().build());
                }
            }
        }

        if (hasPlaylist) {
            actions.add(getSkipToNextAction().build());
        }

        if (showFastFwdAndRewindButtons) {
            actions.add(getFastForwardAction().build());
        }
        return actions;
    }

    /**
     * Clears per-track state so the next build starts from defaults: empty title and text fall
     * back to resources, the null icon falls back to the default, and the builder is recreated.
     * The posted notification itself is not cancelled here.
     */
    public void reset() {
        try {
            contentTitle = "";
            contentText = "";
            largeIconURL = null;
            largeIcon = null;
            notificationBuilder = null;
            isShown = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setContentText(String text) {
        contentText = text;
    }


    public void setContentTitle(String text) {
        contentTitle = text;
    }


    /**
     * A null argument only clears the cache, so the next getLargeIcon() returns the default. The
     * builder keeps its old bitmap until the next build, and a non-null bitmap is applied to the
     * builder immediately without reposting.
     */
    public void setLargeIcon(Bitmap largeIcon) {

        this.largeIcon = largeIcon;
        if (notificationBuilder != null && largeIcon != null)
            notificationBuilder.setLargeIcon(largeIcon);

    }


    /**
     * Stores the source first so later comparisons see the new value. Non-http values are read
     * from the local image store on the calling thread, http values are downloaded on a background
     * thread, and null or empty clears the cover to the default.
     */
    public void setLargeIconURL(String url) {

        largeIconURL = url;
        if (url != null && !url.isEmpty()) {
            if (!StringUtils.startsWith(largeIconURL, "http")) {

                // A new document store is opened on every call, and the value is used as the
                // attachment's document id.
                File cloudantStoreFile = Utils.getCloudantStoreFile(context);
                SyncDocumentStore imageStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantStoreFile);
                Attachment attachment = imageStore.getAttachmentFromDoc(largeIconURL);
                // No attachment for that id clears the cover, so the default icon is shown on the
                // next build.
                if (attachment == null) {
                    setLargeIcon(null);
                    return;
                }

                Bitmap bImg = null;
                // try-with-resources closes the attachment stream; a read failure leaves bImg
                // null, which again falls back to the default icon.
                try (InputStream stream = attachment.getInputStream()) {
                    bImg = BitmapFactory.decodeStream(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setLargeIcon(bImg);
            } else {
                // Picasso's get() blocks on the network and may not run on the main thread. The
                // bitmap is handed back to the main looper, and show() then rebuilds the
                // notification with it, unless another cover has been set meanwhile.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The thread reads the shared field rather than url, so a value set
                            // after the thread started decides which branch runs. Only a path
                            // starting with "/" is looked up in the image store.
                            if (largeIconURL.startsWith("http")) {
                                final Bitmap coverBitmap = Picasso.get().load(largeIconURL).get();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drops a finished download if setLargeIconURL was called
                                        // again meanwhile, so a slow old cover can't overwrite a
                                        // newer one.
                                        if (StringUtils.equals(url, largeIconURL)) {
                                            setLargeIcon(coverBitmap);
                                            show();
                                        }
                                    }
                                });
                            } else if (largeIconURL.startsWith("/")) {
                                File cloudantStoreFile = Utils.getCloudantStoreFile(context);
                                SyncDocumentStore imageStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME,
                                        cloudantStoreFile);
                                Attachment attachment = imageStore.getAttachmentFromDoc(largeIconURL);

                                if (attachment != null) {
                                    // This branch only caches the bitmap on the background thread
                                    // and doesn't call show(), so it appears at the next build.
                                    Bitmap bImg = BitmapFactory.decodeStream(attachment.getInputStream());
                                    setLargeIcon(bImg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else {
            // Null or empty source resets the cover to the default icon.
            setLargeIcon(null);
        }

    }


    /**
     * Reposts right away only if the notification is currently shown; otherwise the new icon waits
     * for the next build.
     */
    public void setSmallIcon(int resID) {
        smallIcon = resID;
        if (isShown) update();
    }


    /**
     * Resolves 0 to the resource helper's default once and caches it in the field.
     */
    public int getSmallIcon() {

        if (smallIcon == 0) {
            smallIcon = Application.getResourceHelper().getNotificationSmallIcon();
        }
        return smallIcon;
    }


    /**
     * Rebuilds and posts the notification, hands the builder to the Player, then pushes title,
     * artist and cover onward as media metadata. isShown becomes true only if all of this
     * completes without an exception.
     */
    public void show() {
        if (Player.getInstance().isFullScreenVideo() ||
                !Player.getInstance().isPlayerSetupDone()) {
            return;
        }
        try {
            boolean isPlaying = false;
            boolean isLive = false;
            boolean canSeek = false;
            if (Player.getInstance().isServiceBound()) {
                // Buffering counts as playing, so the pause or stop button stays up while playback
                // stalls to load.
                isPlaying = (Player.getInstance().isPlaying() || Player.getInstance().isBuffering());
                isLive = Player.getInstance().isLiveStream();
                canSeek = Player.getInstance().canSeek();
            } else {
                // Without a bound service, the flags saved by the last build are reused; before
                // any build they all default to false.
                if (notificationBuilder != null) {
                    Bundle extras = notificationBuilder.getExtras();
                    isPlaying = extras != null && extras.getBoolean("isPlaying", false);
                    canSeek = extras != null && extras.getBoolean("canSeek", false);
                    isLive = extras != null && extras.getBoolean("isLive", false);
                }
            }
            Notification notification = buildNotification(isPlaying, canSeek, isLive);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
            // Given to the Player after every post so the service works with the same builder.
            Player.getInstance().updateNotificationBuilderToService(notificationBuilder);

            // metaIcon is the current cover or the default, while the second bitmap is always the
            // default resource.
            Bitmap metaIcon = getLargeIcon();
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    Application.getResourceHelper().getNotificationLargeIcon());
            // The final false is passed as shown; its meaning lies in
            // ExoPlayerService.MediaMetadata.
            ExoPlayerService.MediaMetadata data = new ExoPlayerService.MediaMetadata(getContentTitle(),
                    getContentText(),
                    largeIconURL,
                    metaIcon,
                    largeIcon, false);

            if (Player.getInstance().isServiceBound()) {
                Player.getInstance().updateMediaMetadataToService(data);
            } else {
                // When the service isn't bound, the metadata goes out as a broadcast limited to
                // this app's package. Only title, artist and cover URL are sent; the bitmaps are
                // not.
                Context mContext = context.getApplicationContext();
                if (mContext != null) {
                    Intent intent = new Intent(ExoPlayerService.ACTION_METADATA_UPDATE);
                    intent.setPackage(mContext.getPackageName());

                    intent.putExtra("metaTitle", data.title);
                    intent.putExtra("metaArtist", data.artist);
                    intent.putExtra("metaCover", data.coverURL);

                    mContext.sendBroadcast(intent);
                }
            }
            isShown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Optionally records new control flags in the builder extras, then either reposts with the
     * current state or updates metadata. Example: paused, controls update requested, no playlist:
     * the extras get isPlaying false and update() reposts. Anything else goes through
     * updateMetaData.
     */
    public void updateNotificationWithMetadata(
            Player.MetaData meta,
            boolean isPlaying,
            boolean isLiveStream,
            boolean canSeek,
            boolean updateNotifControls,
            boolean forceUpdate) {

        // Writing the extras first means later builds that fall back to extras see these flags;
        // the next buildNotification overwrites them again with whatever flags it was given.
        if (notificationBuilder != null && updateNotifControls) {
            //Save can seek, is live, isPlaying in the notification extras
            Bundle bundle = new Bundle();
            bundle.putBoolean("canSeek", canSeek);
            bundle.putBoolean("isLive", isLiveStream);
            bundle.putBoolean("isPlaying", isPlaying);
            notificationBuilder.setExtras(bundle);
        }
        if (!isPlaying && updateNotifControls && !meta.hasPlaylist) {
            update();
        } else {
            updateMetaData(meta, updateNotifControls, forceUpdate);
        }
    }


    /**
     * Same guards as show(), plus it catches any exception show() lets escape.
     */
    public void update() {
        {
            try {
                if (Player.getInstance().isFullScreenVideo() ||
                        !Player.getInstance().isPlayerSetupDone()) {
                    return;
                }
                show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies changed title, artist and cover from meta and reposts only when something changed, a
     * playlist is active, or forceUpdate is set. The metadata push to the service happens only
     * when updateMetadata stays true, which the cover branch can switch off.
     */
    public void updateMetaData(Player.MetaData meta, boolean updateNotifControls, boolean forceUpdate) {

        try {
            if (Player.getInstance().isFullScreenVideo() ||
                    meta == null || !Player.getInstance().isPlayerSetupDone()) {
                return;
            }
            boolean updateNotification = false;
            boolean updateMetadata = false;
            // A null title in meta keeps the current one; StringUtils.equals is null-safe, so a
            // null stored title against a non-null new one counts as a change.
            if (!StringUtils.equals(meta.metaTitle, contentTitle) && meta.metaTitle != null) {
                updateNotification = true;
                updateMetadata = true;
                contentTitle = meta.metaTitle;
            }

            if (!StringUtils.equals(meta.metaArtist, contentText) && meta.metaArtist != null) {
                updateNotification = true;
                updateMetadata = true;
                contentText = meta.metaArtist;
            }

            if (!StringUtils.equals(largeIconURL, meta.metaCover)) {
                if (StringUtils.isNotEmpty(meta.metaCover) && meta.metaCover.startsWith("http")) {
                    setLargeIconURL(meta.metaCover);
                    // In this branch metaCover is non-empty, so this assigns false and overrides a
                    // true set by a title or artist change above.
                    updateMetadata = StringUtils.isEmpty(meta.metaCover);
                } else {
                    // Non-http or empty cover is loaded synchronously or cleared. After loading a
                    // non-empty store id, the metadata push is skipped; clearing the cover keeps
                    // whatever title and artist decided.
                    setLargeIconURL(meta.metaCover);
                    if (StringUtils.isNotEmpty(largeIconURL)) {
                        updateMetadata = false;
                    }
                }
                updateNotification = true;
            }

            // Playlist content is always reposted, so the prev and next buttons are rebuilt even
            // when nothing else changed.
            if (meta.hasPlaylist) {
                updateNotification = true;
            }
            if (forceUpdate && !updateNotification) {
                updateNotification = true;
            }
            if (updateNotification) {
                boolean isPlaying = false;
                boolean isLive = false;
                boolean canSeek = false;
                // Without updateNotifControls, the last saved flags are used even when the service
                // is bound, so the buttons keep their previous state.
                if (updateNotifControls && Player.getInstance().isServiceBound()) {
                    // This path uses isLoading() where show() uses isBuffering().
                    isPlaying = (Player.getInstance().isPlaying() || Player.getInstance().isLoading());
                    isLive = Player.getInstance().isLiveStream();
                    canSeek = Player.getInstance().canSeek();
                } else {
                    if (notificationBuilder != null) {
                        Bundle extras = notificationBuilder.getExtras();
                        canSeek = extras != null && extras.getBoolean("canSeek", false);
                        isLive = extras != null && extras.getBoolean("isLive", false);
                        isPlaying = extras != null && extras.getBoolean("isPlaying", false);
                    }
                }
                Notification notification = buildNotification(isPlaying, canSeek, isLive);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
                Player.getInstance().updateNotificationBuilderToService(notificationBuilder);
                // Same push as in show(): directly to a bound service, otherwise a package-limited
                // broadcast carrying only title, artist and cover URL.
                if (updateMetadata) {
                    Bitmap metaIcon = getLargeIcon();
                    Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(),
                            Application.getResourceHelper().getNotificationLargeIcon());
                    ExoPlayerService.MediaMetadata data = new ExoPlayerService.MediaMetadata(
                            getContentTitle(),
                            getContentText(),
                            largeIconURL,
                            metaIcon,
                            largeIconBitmap, false);
                    if (Player.getInstance().isServiceBound()) {
                        Player.getInstance().updateMediaMetadataToService(data);
                    } else {
                        Context mContext = context.getApplicationContext();
                        if (mContext != null) {
                            Intent intent = new Intent(ExoPlayerService.ACTION_METADATA_UPDATE);
                            intent.setPackage(mContext.getPackageName());
                            intent.putExtra("metaTitle", data.title);
                            intent.putExtra("metaArtist", data.artist);
                            intent.putExtra("metaCover", data.coverURL);

                            mContext.sendBroadcast(intent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * From API 23, checks the app's active notifications for this id. Older versions can't query
     * this way, so the method reports visible without checking.
     */
    public boolean isVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return false;
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : activeNotifications) {
                if (notification.getId() == notificationId) return true;
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Cancels the notification only if this instance believes it is shown. On API 23+ it cancels
     * only when the id is actually active, so isShown stays true if the system already removed it.
     * Any exception is swallowed.
     */
    public void hide() {
        try {
            if (!isShown) return;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                for (StatusBarNotification notification : activeNotifications) {
                    if (notification.getId() == notificationId) {
                        notificationManager.cancel(notificationId);
                        isShown = false;
                    }
                }
            } else {
                notificationManager.cancel(notificationId);
                isShown = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the live flag saved by the last build; false before any build or after reset() drops
     * the builder.
     */
    public boolean isNotificationBuilderLiveStream() {

        if (notificationBuilder != null) {
            Bundle extras = notificationBuilder.getExtras();
            return extras != null && extras.getBoolean("isLive", false);
        }
        return false;
    }

    /**
     * Reposts with the caller's playing state, taking seekable and live from the last build's
     * extras instead of asking the service. The rebuild then stores this isPlaying in the extras.
     * It does not push metadata.
     */
    public void updateForNotificationPlayStop(boolean isPlaying) {
        {
            try {
                if (Player.getInstance().isFullScreenVideo() ||
                        !Player.getInstance().isPlayerSetupDone()) {
                    return;
                }
                boolean canSeek = false;
                boolean isLive = false;
                if (notificationBuilder != null) {
                    Bundle extras = notificationBuilder.getExtras();
                    canSeek = extras != null && extras.getBoolean("canSeek", false);
                    isLive = extras != null && extras.getBoolean("isLive", false);
                }
                Notification notification = buildNotification(isPlaying, canSeek, isLive);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
                Player.getInstance().updateNotificationBuilderToService(notificationBuilder);
                isShown = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds and posts like show(), but doesn't hand the builder to the Player, push metadata or
     * set isShown.
     */
    public void updateNotificationFromService() {
        if (Player.getInstance().isFullScreenVideo() ||
                !Player.getInstance().isPlayerSetupDone()) {
            return;
        }
        try {
            boolean isPlaying = false;
            boolean isLive = false;
            boolean canSeek = false;
            if (Player.getInstance().isServiceBound()) {
                isPlaying = (Player.getInstance().isPlaying() || Player.getInstance().isBuffering());
                isLive = Player.getInstance().isLiveStream();
                canSeek = Player.getInstance().canSeek();
            } else {
                if (notificationBuilder != null) {
                    Bundle extras = notificationBuilder.getExtras();
                    isPlaying = extras != null && extras.getBoolean("isPlaying", false);
                    canSeek = extras != null && extras.getBoolean("canSeek", false);
                    isLive = extras != null && extras.getBoolean("isLive", false);
                }
            }
            Notification notification = buildNotification(isPlaying, canSeek, isLive);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
