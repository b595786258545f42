/*
 * Robolectric tests that drive FullscreenVideoPlayerActivity through its lifecycle while a local
 * MockWebServer serves WAV tones. Each test checks the ExoPlayer of the service that
 * PlayerTestSupport binds, along with the media session state, the action bar title, the tracker
 * hits and when the activity finishes. A new PlayerTestSupport is made before each test and its
 * tearDown runs after it, so the player, notification, service and tracker state are reset between
 * tests.
 */
package de.pelrivo.webapp.library.activity;

import static de.pelrivo.kultur.CarFixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media3.exoplayer.ExoPlayer;

import de.pelrivo.webapp.library.player.PlayerTestSupport;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)

public class FullscreenVideoPlayerActivityTest {

    private PlayerTestSupport support;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        support = new PlayerTestSupport();
        // Port 0 lets the system pick a free port, so tests go through server.url and never use a
        // fixed address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        support.tearDown();
        server.shutdown();
    }

    @Test
    public void playsPausesResumesAndStopsOnBack() throws Exception {
        // 30 seconds at 16000 bytes per second is about 480000 bytes, and the throttle of 64000
        // bytes per second makes the body take about 7.5 seconds to arrive. The stream is
        // therefore still loading while the checks below run.
        server.enqueue(PlayerTestSupport.wav(30, true));
        Intent tmpIntent = new Intent(support.app, FullscreenVideoPlayerActivity.class)
                .putExtra("streamURL", server.url("/video.wav").toString())
                .putExtra("title", "Konzert")
                .putExtra("trackingTitle", "video::konzert");
        ActivityController<FullscreenVideoPlayerActivity> tmpController =
                Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, tmpIntent).setup();
        FullscreenVideoPlayerActivity tmpActivity = tmpController.get();
        // This is the player of the service that PlayerTestSupport handed to bindService, so the
        // activity and the test observe the same instance.
        final ExoPlayer tmpPlayer = support.service.getPlayer();

        // A position above 300 ms proves that media actually advanced, which playWhenReady alone
        // would not show.
        assertTrue(idleUntil(() -> tmpPlayer.isPlaying() && tmpPlayer.getCurrentPosition() > 300, 15000));
        assertEquals("Konzert", tmpActivity.getSupportActionBar().getTitle().toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, new MediaControllerCompat(support.app,
                support.service.getMediaSessionToken()).getPlaybackState().getState());
        assertTrue(PlayerTestSupport.sentMediaHits().contains("video.play video::konzert"));

        // A dialog over the player pauses and resumes the activity without stopping it.
        tmpController.pause().resume();
        PlayerTestSupport.idle(10);
        assertTrue(tmpPlayer.getPlayWhenReady());

        // Leaving the screen (pause, then stop) must halt playback. The position read after about
        // 250 ms of idling must stay the same after about 500 ms more.
        tmpController.pause().stop();
        PlayerTestSupport.idle(10);
        final long tmpPausedAt = tmpPlayer.getCurrentPosition();
        PlayerTestSupport.idle(20);
        assertFalse(tmpPlayer.isPlaying());
        assertEquals(tmpPausedAt, tmpPlayer.getCurrentPosition());
        assertTrue(PlayerTestSupport.sentMediaHits().contains("video.stop video::konzert"));

        // Returning to the foreground resumes from the stored position, not from 0, and the
        // position must then move past it.
        tmpController.restart().resume();
        assertTrue(idleUntil(tmpPlayer::getPlayWhenReady, 15000));
        assertTrue(tmpPlayer.getCurrentPosition() >= tmpPausedAt);
        assertTrue(idleUntil(() -> tmpPlayer.isPlaying() && tmpPlayer.getCurrentPosition() > tmpPausedAt, 15000));

        // Back must release the player to STATE_IDLE and finish the activity.
        tmpActivity.onBackPressed();
        assertTrue(idleUntil(() -> tmpPlayer.getPlaybackState() == androidx.media3.common.Player.STATE_IDLE, 15000));
        assertTrue(tmpActivity.isFinishing());
    }

    @Test
    public void videoUrlPlaysAndItsEndClosesTheActivity() throws Exception {
        // A one-second tone, unthrottled, ends quickly. The activity also gets a videoURL instead
        // of a streamURL and no title.
        server.enqueue(PlayerTestSupport.wav(1, false));
        Intent tmpIntent = new Intent(support.app, FullscreenVideoPlayerActivity.class)
                .putExtra("videoURL", server.url("/clip.wav").toString());
        FullscreenVideoPlayerActivity tmpActivity =
                Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, tmpIntent).setup().get();

        // The end of the media is what finishes the activity. takeRequest confirms that the
        // videoURL extra is the address that was fetched.
        assertTrue(idleUntil(tmpActivity::isFinishing, 15000));
        assertEquals("/clip.wav", server.takeRequest().getPath());
    }
}
