package de.pelrivo.webapp.library.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Tracker;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.kultur.CarFixtures;
import de.pelrivo.webapp.library.player.notification.MediaNotification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the player tests share: a WAV tone, the service the host binds, idling.
 */
public final class PlayerTestSupport {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ExoPlayerService service = Robolectric.buildService(ExoPlayerService.class).create().get();

    /** Lets the host hand the service's binder to whoever binds ExoPlayerService. */
    public PlayerTestSupport() {
        Intent tmpIntent = new Intent(app, ExoPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class),
                service.onBind(tmpIntent));
    }

    /** 8 kHz 16-bit mono sine; throttled, it streams at four times real time. */
    public static MockResponse wav(int seconds, boolean throttled) {
        MockResponse tmpResponse = new MockResponse().setHeader("Content-Type", "audio/wav")
                .setBody(new Buffer().write(CarFixtures.wav(seconds)));
        return throttled ? tmpResponse.throttleBody(64000, 1, TimeUnit.SECONDS) : tmpResponse;
    }

    /** Idles the main looper for about steps * 25 ms. */
    public static void idle(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** "type.action title" of each hit the app's tracker sent. */
    public static List<String> sentMediaHits() {
        List<String> tmpHits = new ArrayList<>();
        Tracker tmpTracker = ATInternet.getInstance().getTracker("defaultTracker");
        if (tmpTracker != null) {
            for (Tracker.SentHit tmpHit : tmpTracker.getSentHits()) {
                tmpHits.add(tmpHit.type + "." + tmpHit.action + " " + tmpHit.fields.get("name"));
            }
        }
        return tmpHits;
    }

    /** Undoes what the statics keep: player, notification, service, tracker. */
    public void tearDown() {
        Player.getInstance().reset();
        if (Player.getInstance().isServiceBound()) {
            Player.getInstance().unBindService(app);
        }
        MediaNotification.getInstance().reset();
        service.onDestroy();
        ATInternet.reset();
    }
}
