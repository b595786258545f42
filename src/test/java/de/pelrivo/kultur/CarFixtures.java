/*
 * Test helpers for the car media service. putDoc writes Cloudant documents into the stores the app
 * reads, png and wav build image and audio bytes, connectCar starts KonsoleAutoService and binds a
 * MediaBrowserCompat to it, and browse fetches one level of children. idleUntil drives
 * Robolectric's main looper while real threads such as a web server run, and the helpers that wait
 * use it. The static service field is overwritten by each connectCar, so a test destroys it before
 * the next one connects.
 */
package de.pelrivo.kultur;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.UnsavedStreamAttachment;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import de.pelrivo.webapp.library.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Input for the car media service: store documents, audio, a car's media browser. */
public final class CarFixtures {

    /** The service the last connectCar created. */
    public static ServiceController<KonsoleAutoService> service;

    private CarFixtures() {
    }

    /** Writes a document (with a PNG attachment) as replication would. */
    public static void putDoc(Context context, String store, String id, Map<String, ?> body, byte[] png) throws Exception {
        DocumentRevision tmpRevision = new DocumentRevision(id);
        tmpRevision.setBody(DocumentBodyFactory.create(body));
        if (png != null) {
            // The attachment name is fixed, so each document written here holds at most one image.
            tmpRevision.getAttachments().put("cover.png", new UnsavedStreamAttachment(new ByteArrayInputStream(png), "image/png"));
        }
        // Each store is a subfolder, named store, of the app's Cloudant folder; create adds the
        // revision as a new document.
        DocumentStore.getInstance(new File(Utils.getCloudantStoreFile(context), store)).database().create(tmpRevision);
    }

    public static byte[] png(int size) {
        ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
        // A size × size ARGB bitmap; PNG is lossless, so the quality 100 has no effect.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, tmpOut);
        return tmpOut.toByteArray();
    }

    /** A mono 16-bit 8 kHz tone. */
    public static byte[] wav(int seconds) {
        // 8000 samples per second at two bytes each: wav(40) holds 640000 data bytes, 640044 in
        // all.
        int tmpRate = 8000, tmpCount = tmpRate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + tmpCount * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + tmpCount * 2).put("WAVE".getBytes());
        // The fmt chunk: 16 bytes long, PCM (1), one channel, the sample rate, byte rate 16000,
        // block align 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(tmpRate).putInt(tmpRate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(tmpCount * 2);
        for (int i = 0; i < tmpCount; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the 16-bit range.
            b.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / tmpRate) * 8000));
        }
        return b.array();
    }

    /** Idles the main looper until the condition holds; false after timeoutMs. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long tmpEnd = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > tmpEnd) {
                return false;
            }
            // Advances the looper by 20 ms of virtual time, then sleeps 5 ms of real time. This
            // lets both posted main-thread work and background threads make progress, while the
            // timeout is measured on the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        return true;
    }

    /** Creates KonsoleAutoService in the host and connects a car's media browser to it. */
    public static MediaBrowserCompat connectCar(android.app.Application app) throws InterruptedException {
        service = Robolectric.buildService(KonsoleAutoService.class).create();
        KonsoleAutoService tmpService = service.get();
        ComponentName tmpComponent = new ComponentName(app, KonsoleAutoService.class);
        // Registers the service's binder for its component, so the bind made by MediaBrowserCompat
        // reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(tmpComponent,
                tmpService.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat tmpBrowser = new MediaBrowserCompat(app, tmpComponent, new MediaBrowserCompat.ConnectionCallback(), null);
        tmpBrowser.connect();
        // The connection completes through main-looper callbacks, hence idling instead of a plain
        // wait.
        if (!idleUntil(tmpBrowser::isConnected, 5000)) {
            throw new AssertionError("car browser did not connect");
        }
        return tmpBrowser;
    }

    /** The children of parentId as the car's browser receives them. */
    public static List<MediaBrowserCompat.MediaItem> browse(MediaBrowserCompat browser, String parentId) throws InterruptedException {
        List<MediaBrowserCompat.MediaItem> tmpItems = new ArrayList<>();
        // A one-element array, because the anonymous callback cannot assign a local variable.
        boolean[] tmpLoaded = new boolean[1];
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                tmpItems.addAll(children);
                tmpLoaded[0] = true;
            }
        });
        boolean tmpOk = idleUntil(() -> tmpLoaded[0], 10000);
        // Unsubscribing stops further onChildrenLoaded calls from growing the returned list.
        browser.unsubscribe(parentId);
        // Null when no children arrived within 10 seconds.
        return tmpOk ? tmpItems : null;
    }
}
