/*
 * Drives KonsoleAutoService end to end under Robolectric, as a car would. setUp fills the Cloudant
 * stores with live-stream and podcast config, starts a local MockWebServer for feeds, audio and
 * song info, connects a MediaBrowserCompat and takes the session callback. The tests then browse
 * through CarFixtures, press transport controls on that callback, and idle the main looper until
 * the session's playback state and metadata show the expected result. Every request the server
 * sees is collected, so tests can check query parameters and how often a file was fetched.
 */
package com.pelrivo.automotiveutils.service;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static de.pelrivo.kultur.CarFixtures.browse;
import static de.pelrivo.kultur.CarFixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.pelrivo.automotiveutils.models.ChannelModel;

import de.pelrivo.kultur.CarFixtures;
import de.pelrivo.webapp.library.utils.Constants;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KonsoleAutoServiceTest {

    /**
     * 40 seconds of 8 kHz 16-bit mono, that is 44 + 640000 = 640044 bytes: long enough to pause,
     * seek and skip within one episode.
     */
    private static final byte[] WAV = CarFixtures.wav(40);
    /**
     * One second of audio, so an episode served from /short ends almost at once.
     */
    private static final byte[] SHORT_WAV = CarFixtures.wav(1);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, because the server's dispatcher thread adds to the list while the test thread
     * reads it.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    /** Where the system hands a car's transport controls (Robolectric's TransportControls only record them). */
    private MediaSessionCompat.Callback car;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Routes by path: /pc/p1 and /pc/p2 are the episode feeds, /short is the one-second clip,
        // /song is the polled song info and /live is the ICY stream. Any other path gets the long
        // WAV, honouring Range.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                if (path.startsWith("/pc/p1")) {
                    // The three episodes cover the artwork cases: an image URL, the id of an
                    // attachment in the images store, and no image.
                    return new MockResponse().setBody("{\"data\": [" + episode(1, "\"http://127.0.0.1/e1.png\"") + ","
                            + episode(2, "\"img_ep\"") + "," + episode(3, "null") + "]}");
                } else if (path.startsWith("/pc/p2")) {
                    // The replace points e9's audio URL at /short/e9.wav, so this feed's only
                    // episode is one second long.
                    return new MockResponse().setBody("{\"data\": [" + episode(9, "null").replace("/a/", "/short/") + "]}");
                } else if (path.startsWith("/short")) {
                    return new MockResponse().setBody(new Buffer().write(SHORT_WAV));
                } else if (path.startsWith("/song")) {
                    return new MockResponse().setBody("{\"title\": \"Polled\", \"artist\": \"Poll Artist\"}");
                }
                return path.startsWith("/live") ? icyStream() : audio(request.getHeader("Range"));
            }
        });
        // Port 0 picks a free port; server.url then yields the real addresses written into the
        // documents below.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Mobile first, so the streams channel shows the low-quality entry until a test switches
        // to Wi-Fi.
        network(ConnectivityManager.TYPE_MOBILE);
        String tmpLive = server.url("/live").toString(), tmpData = Constants.DATA_FILES_STORE_NAME;
        // "k" becomes the media id and "v" the stream URL. Only the LQ entry has metaUrl, so song
        // polling goes to /song?t= plus a number.
        CarFixtures.putDoc(app, tmpData, "cfg_liveStreamLQ", Map.of("k", "live_lq", "v", tmpLive, "metaUrl", server.url("/song?t=").toString()), null);
        CarFixtures.putDoc(app, tmpData, "cfg_liveStreamHQ", Map.of("k", "live_hq", "v", tmpLive), null);
        // Episode feeds are fetched from this prefix plus the podcast id, for example /pc/p1.
        CarFixtures.putDoc(app, tmpData, "baseCfg", Map.of("getDataPcUrl", server.url("/pc/").toString()), null);
        // p1 has square artwork in img_pod and p2 has none, which
        // artworkFromUrlAttachmentOrAppLogo checks.
        CarFixtures.putDoc(app, tmpData, "podcast", Map.of("data", List.of(Map.of("id", "p1", "title", "Pod One", "imgSq", "img_pod"),
                Map.of("id", "p2", "title", "Pod Two"))), null);
        // The PNG sizes 3 and 5 let tests tell by an icon's width which attachment it came from.
        CarFixtures.putDoc(app, Constants.IMAGES_STORE_NAME, "img_pod", Map.of("t", "image"), CarFixtures.png(3));
        CarFixtures.putDoc(app, Constants.IMAGES_STORE_NAME, "img_ep", Map.of("t", "image"), CarFixtures.png(5));
        browser = CarFixtures.connectCar(app);
        controller = new MediaControllerCompat(app, browser.getSessionToken());
        // Must follow connectCar, since the service this reads from only exists from then on.
        car = ReflectionHelpers.getField(CarFixtures.service.get(), "sessionCallback");
    }

    @After
    public void tearDown() throws Exception {
        // Undoes setUp in reverse: browser, then service, then server.
        browser.disconnect();
        CarFixtures.service.destroy();
        server.shutdown();
    }

    private String episode(int n, String img) {
        // The img argument is inserted as raw JSON, so callers pass a quoted string or null.
        return "{\"id\": \"e" + n + "\", \"title\": \"Ep " + n + "\", \"url\": \"" + server.url("/a/e" + n + ".wav") + "\", \"img\": " + img + "}";
    }

    private void network(int type) {
        // Robolectric's connectivity shadow reports a connected network of the given type, and
        // that type decides which live stream the service lists.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The WAV at real-time speed, from the requested byte on. */
    private static MockResponse audio(String range) {
        // Takes the start byte from a header such as "bytes=32000-"; with no header the body
        // starts at byte 0.
        int tmpFrom = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        // 16000 bytes per second equals the WAV's byte rate, so the player receives audio no
        // faster than it plays it.
        MockResponse tmpResponse = new MockResponse().setBody(new Buffer().write(WAV, tmpFrom, WAV.length - tmpFrom)).throttleBody(16000, 1, TimeUnit.SECONDS);
        // A ranged request gets 206 with a Content-Range such as "bytes 32000-640043/640044", so
        // playback can resume from a seek position.
        return tmpFrom == 0 ? tmpResponse : tmpResponse.setResponseCode(206)
                .setHeader("Content-Range", "bytes " + tmpFrom + "-" + (WAV.length - 1) + "/" + WAV.length);
    }

    /** A live WAV whose ICY metadata at 3 s names the song. */
    private static MockResponse icyStream() {
        // Padded with zero bytes to 32, the size the ICY length byte 2 announces (2 × 16 bytes).
        byte[] tmpTitle = java.util.Arrays.copyOf("StreamTitle='Artist - Song';".getBytes(), 32);
        // icy-metaint 48000 puts the metadata block after three seconds of audio at 16000 bytes
        // per second; three more seconds follow.
        return new MockResponse().setHeader("icy-metaint", "48000").setBody(new Buffer().write(WAV, 0, 48000)
                .writeByte(2).write(tmpTitle).write(WAV, 48000, 48000)).throttleBody(16000, 1, TimeUnit.SECONDS);
    }

    private boolean waitFor(int state, String title) throws InterruptedException {
        // Passes once the state matches and, if a title is given, the session's title matches too.
        // The 15 seconds allow for real-time playback.
        return idleUntil(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == state
                && (title == null || title.equals(metadata(MediaMetadataCompat.METADATA_KEY_TITLE))), 15000);
    }

    /** The session's metadata (Robolectric's MediaController does not read it). */
    private MediaMetadataCompat metadata() {
        // Follows the support library's session internals: the service's mediaSession field, its
        // mImpl, then mMetadata.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
                CarFixtures.service.get(), "mediaSession"), "mImpl"), "mMetadata");
    }

    private String metadata(String key) {
        // Null until the session has any metadata.
        return metadata() == null ? null : metadata().getString(key);
    }

    private List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        return items.stream().map(MediaBrowserCompat.MediaItem::getMediaId).collect(Collectors.toList());
    }

    private void browseAll(String... parentIds) throws InterruptedException {
        for (String tmpId : parentIds) {
            browse(browser, tmpId);
        }
    }

    @Test
    public void carBrowsesLiveStreamAndPodcastEpisodes() throws Exception {
        // The root holds two channels; on mobile the streams channel offers only the LQ stream.
        assertEquals(List.of("streams_chn", "podcasts_chn"), ids(browse(browser, "/")));
        assertEquals(List.of("live_lq"), ids(browse(browser, "streams_chn")));
        network(ConnectivityManager.TYPE_WIFI);
        // The root is read again after the switch; the streams channel then lists the HQ entry
        // instead.
        browse(browser, "/");
        assertEquals(List.of("live_hq"), ids(browse(browser, "streams_chn")));
        assertEquals(List.of("p1", "p2"), ids(browse(browser, "podcasts_chn")));
        assertEquals(List.of("e1", "e2", "e3"), ids(browse(browser, "p1")));
        // The last request is the p1 feed fetch, which must ask for 30 items sorted by ts, newest
        // first.
        RecordedRequest tmpRequest = requests.get(requests.size() - 1);
        assertEquals("/pc/p1", tmpRequest.getRequestUrl().encodedPath());
        assertEquals("30", tmpRequest.getRequestUrl().queryParameter("limit"));
        assertEquals("{\"ts\": \"desc\"}", tmpRequest.getRequestUrl().queryParameter("sort"));
    }

    @Test
    public void carPlaysPausesSkipsSeeksAndStops() throws Exception {
        // Browsing down to p1 loads its feed before anything is played.
        browseAll("/", "podcasts_chn", "p1");
        car.onPlayFromMediaId("e1", null);
        assertTrue(waitFor(STATE_PLAYING, "Ep 1"));
        car.onPause();
        assertTrue(waitFor(STATE_PAUSED, "Ep 1"));
        // Seeking while paused must not resume playback.
        car.onSeekTo(500);
        assertEquals(STATE_PAUSED, controller.getPlaybackState().getState());
        car.onPlay();
        assertTrue(waitFor(STATE_PLAYING, "Ep 1"));
        // Previous from the first item wraps to the last, Ep 3, and next from there wraps back to
        // Ep 1.
        car.onSkipToPrevious();
        assertTrue(waitFor(STATE_PLAYING, "Ep 3"));
        car.onSkipToNext();
        assertTrue(waitFor(STATE_PLAYING, "Ep 1"));
        // Queue item 1 is the second feed entry, Ep 2, and becomes the active queue item id.
        car.onSkipToQueueItem(1);
        assertTrue(waitFor(STATE_PLAYING, "Ep 2"));
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());
        car.onSeekTo(20000);
        // The position is polled, as it reaches 20000 only once the seek has taken effect.
        assertTrue(idleUntil(() -> controller.getPlaybackState().getPosition() >= 20000, 15000));
        assertEquals(2, controller.getPlaybackState().getCustomActions().size());
        car.onCustomAction("rewind", null);
        // Rewind from at least 20 s must land below 15 s, so it jumps back more than 5 s; fast
        // forward must then reach 20 s again.
        assertTrue(idleUntil(() -> controller.getPlaybackState().getPosition() < 15000, 15000));
        car.onCustomAction("fast_forward", null);
        assertTrue(idleUntil(() -> controller.getPlaybackState().getPosition() >= 20000, 15000));
        car.onStop();
        assertTrue(waitFor(STATE_STOPPED, null));
    }

    @Test
    public void voiceSearchPlaysTheMatchOrPublishesAnError() throws Exception {
        browseAll("/", "podcasts_chn", "p1");
        // The lower-case query still finds "Ep 2".
        car.onPlayFromSearch("ep 2", null);
        assertTrue(waitFor(STATE_PLAYING, "Ep 2"));
        car.onPlayFromSearch("the weather", null);
        // A query with no match ends in an error state carrying a readable message, instead of
        // playing something.
        assertTrue(waitFor(STATE_ERROR, null));
        assertEquals("No matching channel found.", controller.getPlaybackState().getErrorMessage().toString());
        // an empty query plays the first playable channel
        car.onPlayFromSearch("", null);
        assertTrue(waitFor(STATE_PLAYING, "Ep 1"));
    }

    @Test
    public void icyTitleAndPolledSongInfoReachTheSession() throws Exception {
        // Only the streams channel is browsed; on mobile it offers the LQ stream with the metaUrl.
        browseAll("/", "streams_chn");
        car.onPlayFromMediaId("live_lq", null);
        Set<String> tmpSeen = new HashSet<>();
        // Titles change while playing, so every title/artist pair seen is collected. The test
        // passes once both the ICY title and the polled song info have shown up.
        assertTrue(idleUntil(() -> {
            tmpSeen.add(metadata(MediaMetadataCompat.METADATA_KEY_TITLE) + " / " + metadata(MediaMetadataCompat.METADATA_KEY_ARTIST));
            return tmpSeen.containsAll(List.of("Song / Artist", "Polled / Poll Artist"));
        }, 15000));
        // The polled URL is metaUrl with a number appended after t=.
        assertTrue(requests.stream().anyMatch(r -> r.getPath().matches("/song\\?t=\\d+")));
    }

    @Test
    public void artworkFromUrlAttachmentOrAppLogo() throws Exception {
        browse(browser, "/");
        List<MediaBrowserCompat.MediaItem> tmpPodcasts = browse(browser, "podcasts_chn");
        // p1's square artwork arrives as the 3-pixel attachment; p2 has none and gets no bitmap.
        assertEquals(3, tmpPodcasts.get(0).getDescription().getIconBitmap().getWidth());
        assertNull(tmpPodcasts.get(1).getDescription().getIconBitmap());
        List<MediaBrowserCompat.MediaItem> tmpEpisodes = browse(browser, "p1");
        // An absolute image URL is handed to the car as an icon URI.
        assertEquals("http://127.0.0.1/e1.png", String.valueOf(tmpEpisodes.get(0).getDescription().getIconUri()));
        assertEquals(5, tmpEpisodes.get(1).getDescription().getIconBitmap().getWidth());
        // With no image at all, the third episode gets a 96-pixel-wide bitmap.
        assertEquals(96, tmpEpisodes.get(2).getDescription().getIconBitmap().getWidth());
        car.onPlayFromMediaId("e2", null);
        assertTrue(waitFor(STATE_PLAYING, "Ep 2"));
        // While an episode plays, its artwork is also in the session metadata as album art.
        assertNotNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
    }

    @Test
    public void endOfTheOnlyItemInTheQueueStops() throws Exception {
        browseAll("/", "podcasts_chn", "p2");
        car.onPlayFromMediaId("e9", null);
        // The one-second clip ends almost at once; as the only queue item, it leaves the state
        // stopped.
        assertTrue(waitFor(STATE_STOPPED, "Ep 9"));
        // Idles 1.5 s more with a condition that never holds, to show that the state stays
        // stopped.
        idleUntil(() -> false, 1500);
        assertEquals(STATE_STOPPED, controller.getPlaybackState().getState());
        // Exactly one request to /short shows the clip was neither retried nor replayed.
        assertEquals(1, requests.stream().filter(r -> r.getPath().startsWith("/short")).count());
    }

    /** The app, keeping what the service asks it to remember. */
    public static class RememberingApp extends de.pelrivo.kultur.Application {
        /**
         * Filled by the service and read by the test thread, hence copy-on-write.
         */
        final List<Bundle> remembered = new CopyOnWriteArrayList<>();

        @Override
        public void setPositionPlaybackState(Bundle params) {
            // Records each Bundle instead of the app's own handling, so the test can inspect what
            // was saved.
            remembered.add(params);
        }
    }

    @Test
    @Config(application = RememberingApp.class)
    public void endOfAnItemIsRememberedAsCompleteAndPlaysTheNext() throws Exception {
        // A static setting, made before the browse and playback that depend on it.
        KonsoleAutoService.setConfig(new KonsoleAutoService.KonsoleAutoConfig.Builder().setShouldRememberState(true).build());
        browseAll("/", "podcasts_chn", "p1");
        car.onPlayFromMediaId("e1", null);
        assertTrue(waitFor(STATE_PLAYING, "Ep 1"));
        // 39 s into the 40-second episode leaves one second before its end, which must advance to
        // Ep 2.
        car.onSeekTo(39000);
        assertTrue(waitFor(STATE_PLAYING, "Ep 2"));
        // Among all saved Bundles, the one flagged channelComplete must name e1.
        Bundle tmpComplete = ((RememberingApp) app).remembered.stream().filter(b -> b.getBoolean("channelComplete")).findFirst().get();
        assertEquals("e1", ((ChannelModel) tmpComplete.getSerializable("channel")).channelId);
    }

    @Test
    public void configBuilderReplacesOutOfRangeValues() {
        KonsoleAutoService.KonsoleAutoConfig tmpConfig = new KonsoleAutoService.KonsoleAutoConfig.Builder()
                .setRetryCount(0).setRetryDelay(500).setFastForwardIncrementMs(0).setRewindIncrementMs(-1).build();
        assertEquals(List.of(5L, 3000L, 10000L, 10000L), List.of((long) tmpConfig.getRetryCount(), tmpConfig.getRetryDelay(),
                tmpConfig.getFastForwardIncrementMs(), tmpConfig.getRewindIncrementMs()));
        // Accepted as given, unlike 0, 500 and -1 above: the retry count may be 1, the delay must
        // exceed 500, and a rewind increment of 1 is kept.
        tmpConfig = new KonsoleAutoService.KonsoleAutoConfig.Builder().setRetryCount(1).setRetryDelay(501).setRewindIncrementMs(1).build();
        assertEquals(List.of(1L, 501L, 1L), List.of((long) tmpConfig.getRetryCount(), tmpConfig.getRetryDelay(), tmpConfig.getRewindIncrementMs()));
    }
}
