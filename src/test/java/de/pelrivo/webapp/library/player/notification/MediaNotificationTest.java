/*
 * Robolectric tests for the playback notification that MediaNotification posts under id 1. Player
 * streams from a local MockWebServer through the service bound by PlayerTestSupport. The tests
 * check the notification's titles, its action buttons and their media key codes, and its large
 * icon, which comes either from a stored image document or from a URL loaded through Picasso. They
 * also check that the Pause button goes through a media-button intent back into the service, and
 * that updateMetaData only reposts the notification on change. setUp binds Player and waits for
 * the binding before calling setup, because playback needs the service.
 */
package de.pelrivo.webapp.library.player.notification;

import static de.pelrivo.kultur.CarFixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import com.squareup.picasso.PicassoProvider;

import de.pelrivo.kultur.CarFixtures;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerTestSupport;
import de.pelrivo.webapp.library.utils.Constants;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationTest {

    private PlayerTestSupport support;
    private final MockWebServer server = new MockWebServer();
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        support = new PlayerTestSupport();
        // Requests are routed by path. The tests tell cover images apart by bitmap width: 5 for
        // the stored document, 7 for /cover.png and 9 for the delayed /slow.png. Every other path
        // gets a 30-second throttled tone.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("/slow.png".equals(request.getPath())) {
                    return new MockResponse().setBody(new Buffer().write(CarFixtures.png(9))).setBodyDelay(1, TimeUnit.SECONDS);
                }
                return "/cover.png".equals(request.getPath())
                        ? new MockResponse().setBody(new Buffer().write(CarFixtures.png(7)))
                        : PlayerTestSupport.wav(30, true);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // As Android does before the app starts: Picasso.get() takes its context from its provider.
        Robolectric.setupContentProvider(PicassoProvider.class, support.app.getPackageName() + ".com.squareup.picasso");
        notificationManager = (NotificationManager) support.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Player.getInstance().bindService(support.app);
        // setup and any playStream need the bound service, so the test waits for the binding
        // before going on.
        assertTrue(idleUntil(Player.getInstance()::isServiceBound, 15000));
        Player.getInstance().setup(support.app, null, null, C.CONTENT_TYPE_OTHER);
    }

    @After
    public void tearDown() throws Exception {
        support.tearDown();
        server.shutdown();
    }

    @Test
    public void audioStreamPostsTheNotificationWhoseButtonsControlPlayback() throws Exception {
        // The document stored under "img_cover" lets MetaData name a local image instead of a URL.
        // The stored PNG is 5 pixels wide.
        CarFixtures.putDoc(support.app, Constants.IMAGES_STORE_NAME, "img_cover", Map.of("type", "image"), CarFixtures.png(5));
        final ExoPlayer tmpPlayer = support.service.getPlayer();

        play("/live.wav", new Player.MetaData("Abendkonzert", "Kulturradio", "img_cover", null, false, null));
        assertTrue(idleUntil(tmpPlayer::isPlaying, 15000));
        // The notification is posted asynchronously, so the test waits for the Pause action before
        // reading it.
        assertTrue(idleUntil(() -> actionTitles().contains("Pause"), 15000));
        Notification tmpNotification = shadowOf(notificationManager).getNotification(1);
        assertEquals("Abendkonzert", tmpNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Kulturradio", tmpNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("rewind", "Pause", "forward"), actionTitles());
        assertEquals(5, largeIcon().getWidth());
        // The hit name comes from the tracking title that play() sets.
        assertTrue(PlayerTestSupport.sentMediaHits().contains("audio.play audio::abend"));

        // The Pause button: MediaButtonReceiver starts the service with the media-button intent.
        tmpNotification.actions[1].actionIntent.send();
        PlayerTestSupport.idle(2);
        Intent tmpStarted = shadowOf(support.app).getNextStartedService();
        // Any earlier starts of the service are skipped until the media-button intent is found.
        while (tmpStarted != null && !Intent.ACTION_MEDIA_BUTTON.equals(tmpStarted.getAction())) {
            tmpStarted = shadowOf(support.app).getNextStartedService();
        }
        // Robolectric only records started-service intents, so the test delivers this one to the
        // service by calling onStartCommand itself.
        support.service.onStartCommand(tmpStarted, 0, 1);
        assertTrue(idleUntil(() -> !tmpPlayer.isPlaying() && actionTitles().contains("Play"), 15000));
        assertTrue(idleUntil(() -> PlayerTestSupport.sentMediaHits().contains("audio.stop audio::abend"), 15000));

        // Playing a new stream whose cover is a URL must replace the large icon with the
        // downloaded 7-pixel image.
        play("/next.wav", new Player.MetaData("Nachtmusik", null, server.url("/cover.png").toString(),
                null, false, null));
        assertTrue(idleUntil(() -> largeIcon().getWidth() == 7, 15000));

        // reset must cancel the notification, leaving none in the manager.
        Player.getInstance().reset();
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void actionsFollowLiveSeekableAndPlaylistWithTheAppsPauseStopIcon() {
        MediaNotification tmpNotification = MediaNotification.getInstance();
        // button pairs a title with a key code, for example "Play=126". describe builds the same
        // string from each action's intent, so an action matches only if both its title and its
        // key code match.
        String tmpPlay = button("Play", KeyEvent.KEYCODE_MEDIA_PLAY);
        String tmpRewind = button("rewind", KeyEvent.KEYCODE_MEDIA_REWIND);
        String tmpForward = button("forward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // RBBKulturAppConfig: live streams get pause, shown with the stop icon and title.
        String tmpPauseAsStop = button("Stop", KeyEvent.KEYCODE_MEDIA_PAUSE);
        // Across these cases, the three flags act as playing, seekable and live. A playing live
        // stream gets a single action that sends PAUSE but is titled Stop.
        assertEquals(List.of(tmpPauseAsStop), describe(tmpNotification.getCurrentPlayerActions(true, false, true)));
        assertEquals(List.of(tmpPlay), describe(tmpNotification.getCurrentPlayerActions(false, false, true)));
        assertEquals(List.of(tmpRewind, button("Pause", KeyEvent.KEYCODE_MEDIA_PAUSE), tmpForward),
                describe(tmpNotification.getCurrentPlayerActions(true, true, false)));
        // A playing stream that is neither seekable nor live gets Stop with KEYCODE_MEDIA_STOP,
        // unlike the live case, which sends PAUSE.
        assertEquals(List.of(button("Stop", KeyEvent.KEYCODE_MEDIA_STOP)),
                describe(tmpNotification.getCurrentPlayerActions(true, false, false)));

        // The playlist flag in MetaData, set to true here, comes from what is currently playing
        // and not from the arguments, so play() runs before the check. Prev and Next then surround
        // Play.
        play("/list.wav", new Player.MetaData("Folge 1", null, null, null, true, null));
        assertEquals(List.of(tmpRewind, button("Prev", KeyEvent.KEYCODE_MEDIA_PREVIOUS), tmpPlay,
                        button("Next", KeyEvent.KEYCODE_MEDIA_NEXT), tmpForward),
                describe(tmpNotification.getCurrentPlayerActions(false, true, false)));
    }

    @Test
    public void updateMetaDataPostsOnlyWhatChanged() throws Exception {
        MediaNotification tmpNotification = MediaNotification.getInstance();
        // The first call posts a notification. The calls after it are compared against it by
        // identity.
        tmpNotification.updateMetaData(new Player.MetaData("Titel", "Sender", null, null, false, null), false, false);
        Notification tmpFirst = shadowOf(notificationManager).getNotification(1);
        assertEquals("Titel", tmpFirst.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The same values, or none, leave the notification as it is.
        tmpNotification.updateMetaData(new Player.MetaData("Titel", "Sender", null, null, false, null), false, false);
        // Null fields keep the previous values: the check below still finds "Sender" as the text
        // after only the title changed.
        tmpNotification.updateMetaData(new Player.MetaData(null, null, null, null, false, null), false, false);
        assertSame(tmpFirst, shadowOf(notificationManager).getNotification(1));

        tmpNotification.updateMetaData(new Player.MetaData("Neu", null, null, null, false, null), false, false);
        Notification tmpSecond = shadowOf(notificationManager).getNotification(1);
        assertEquals("Neu", tmpSecond.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sender", tmpSecond.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With the last flag true, the notification is posted again even though the values are
        // unchanged.
        tmpNotification.updateMetaData(new Player.MetaData("Neu", null, null, null, false, null), false, true);
        assertNotSame(tmpSecond, shadowOf(notificationManager).getNotification(1));

        // A cover that arrives after the next one's is dropped.
        tmpNotification.updateMetaData(new Player.MetaData("Eins", null, server.url("/slow.png").toString(), null, false, null), false, false);
        // The test waits until the slow cover has been requested, so that its load is in flight
        // before the next cover starts loading.
        assertEquals("/slow.png", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        tmpNotification.updateMetaData(new Player.MetaData("Zwei", null, server.url("/cover.png").toString(), null, false, null), false, false);
        assertTrue(idleUntil(() -> largeIcon().getWidth() == 7, 15000));
        // The slow cover is delayed by 1 second, so it would land well within 2.5 seconds. It must
        // never replace the newer 7-pixel image.
        assertFalse(idleUntil(() -> largeIcon().getWidth() == 9, 2500));
    }

    private static List<String> describe(List<NotificationCompat.Action> actions) {
        List<String> tmpDescriptions = new ArrayList<>();
        for (NotificationCompat.Action tmpAction : actions) {
            // The action's PendingIntent keeps the intent it was built from, and the media
            // KeyEvent is carried in that intent's EXTRA_KEY_EVENT.
            KeyEvent tmpKey = shadowOf(tmpAction.getActionIntent()).getSavedIntent()
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            tmpDescriptions.add(button(tmpAction.getTitle().toString(), tmpKey.getKeyCode()));
        }
        return tmpDescriptions;
    }

    private static String button(String title, int keyCode) {
        return title + "=" + keyCode;
    }

    /**
     * Every stream started here carries the tracking title "audio::abend", which the hit checks
     * rely on.
     */
    private void play(String path, Player.MetaData metaData) {
        Player.TrackingData tmpTracking = new Player.TrackingData();
        tmpTracking.setAtinternetTitle("audio::abend");
        Player.getInstance().playStream(new Player.PlayerPlayData(support.app, server.url(path).toString(), null,
                null, false, metaData, tmpTracking, null, 0, 0, 1f, 0, null, true));
    }

    private List<String> actionTitles() {
        List<String> tmpTitles = new ArrayList<>();
        // An empty list is returned while no notification or no actions exist, so idleUntil can
        // poll this before anything is posted.
        Notification tmpNotification = shadowOf(notificationManager).getNotification(1);
        if (tmpNotification != null && tmpNotification.actions != null) {
            for (Notification.Action tmpAction : tmpNotification.actions) {
                tmpTitles.add(tmpAction.title.toString());
            }
        }
        return tmpTitles;
    }

    private Bitmap largeIcon() {
        Notification tmpNotification = shadowOf(notificationManager).getNotification(1);
        // Expects notification 1 to exist and to have a large icon. Its drawable is a
        // BitmapDrawable, whose width identifies which cover is shown.
        return ((BitmapDrawable) tmpNotification.getLargeIcon().loadDrawable(support.app)).getBitmap();
    }
}
