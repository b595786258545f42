package de.pelrivo.analytics_atinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Tracker;

import de.pelrivo.kultur.Application;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsATInternetTest {

    private final AnalyticsATInternetManager manager = AnalyticsATInternetManager.getInstance();

    @Before
    @After
    public void resetTracker() {
        // The host has created the app; its analytics init is still queued on the main looper.
        ATInternet.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Tracker.SentHit> sent() {
        shadowOf(Looper.getMainLooper()).idle();
        Tracker tmpTracker = ATInternet.getInstance().getTracker("defaultTracker");
        return tmpTracker.getSentHits();
    }

    private static String hits() {
        StringBuilder tmpBuilder = new StringBuilder();
        for (Tracker.SentHit tmpHit : sent()) {
            tmpBuilder.append(tmpHit.type).append('.').append(tmpHit.action).append(':').append(tmpHit.fields.get("name")).append(' ');
        }
        return tmpBuilder.toString().trim();
    }

    @Test
    public void appTracksScreensMediaAndDoNotTrack() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        Map<String, Object> config = ATInternet.getInstance().getTracker("defaultTracker").getConfig();
        assertEquals("logc.localhost", config.get("log"));
        assertEquals("logs.localhost", config.get("logSSL"));
        assertEquals("123456", config.get("site"));
        assertEquals(true, config.get("secure"));

        HashMap<Integer, String> labels = new HashMap<>();
        labels.put(1, "kultur");
        app.atinternetTrackView("Startseite", "Radio", "Programm", "id-7", labels);
        Map<String, Object> screen = sent().get(0).fields;
        assertEquals("screen.view:Startseite", hits());
        assertEquals("Radio", screen.get("chapter1"));
        assertEquals("Programm", screen.get("chapter2"));
        assertEquals("id-7", screen.get("chapter3"));
        assertEquals(4, screen.get("level2"));
        assertEquals("{x1=kultur}", String.valueOf(screen.get("customVars")));

        ATInternet.getInstance().getTracker("defaultTracker").clearSentHits();
        app.atinternetStartTrackAudio("Podcast", 128);
        app.atinternetStopTrackAudio();
        app.atinternetStartTrackAudio("Livestream", 0);
        app.atinternetStopTrackAudio();
        app.atinternetStartTrackVideo("Clip", 500);
        app.atinternetStopTrackVideo();
        app.atinternetStartTrackVideo("Live-TV", 0);
        app.atinternetStopTrackVideo();
        assertEquals("audio.play:Podcast audio.stop:Podcast liveAudio.play:Livestream liveAudio.stop:Livestream "
                + "video.play:Clip video.stop:Clip liveVideo.play:Live-TV liveVideo.stop:Live-TV", hits());
        assertEquals(4, sent().get(0).fields.get("level2"));

        app.setDoNotTrack(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getDoNotTrack(app));
        app.setDoNotTrack(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getDoNotTrack(app));
    }

    private static Bundle meta(String pixelPageDate, String level2, String siteId) {
        Bundle tmpMeta = new Bundle();
        tmpMeta.putString(ATInternetHelper.ATI_SUBDOMAIN, "logc.localhost");
        tmpMeta.putString(ATInternetHelper.ATI_SIDE_ID, siteId);
        tmpMeta.putString(ATInternetHelper.ATI_PIXEL_PAGE_DATE, pixelPageDate);
        tmpMeta.putString(ATInternetHelper.ATI_LEVEL_2, level2);
        return tmpMeta;
    }

    @Test
    public void configurationChecksGateTheTracker() {
        // Without a pixel page date the tracker exists but sends nothing.
        ATInternet.reset();
        manager.initATInternetModule(meta(null, "4", "123"));
        assertTrue(manager.isInitialized());
        manager.track("page", "chapter", null, null, new HashMap<>());
        manager.startTrackAudio("Podcast", 128);
        assertEquals("", hits());

        ATInternet.reset();
        manager.initATInternetModule(meta("2024-01-01", "four", "123"));
        assertFalse(manager.isInitialized());
        manager.initATInternetModule(meta("2024-01-01", "4", null));
        assertFalse(manager.isInitialized());
        assertNull(ATInternet.getInstance().getTracker("defaultTracker"));
    }

    @Test
    public void mediaShareOneSlotAndEmptyCustomVarsAreLeftOut() {
        manager.startTrackAudio("Podcast", 128);
        manager.startTrackAudio("Livestream", -1);
        manager.startTrackVideo("Live-TV", 0);
        manager.startTrackVideo("Clip", 500);
        assertEquals("audio.play:Podcast audio.stop:Podcast liveAudio.play:Livestream "
                + "liveVideo.play:Live-TV liveVideo.stop:Live-TV video.play:Clip", hits());

        ATInternet.getInstance().getTracker("defaultTracker").clearSentHits();
        HashMap<Integer, String> labels = new HashMap<>();
        labels.put(1, "");
        labels.put(2, null);
        labels.put(3, "x");
        manager.track("page", "chapter", "", null, labels);
        Map<String, Object> screen = sent().get(0).fields;
        assertEquals("{x3=x}", String.valueOf(screen.get("customVars")));
        assertNull(screen.get("chapter2"));
        assertNull(screen.get("chapter3"));
    }
}
