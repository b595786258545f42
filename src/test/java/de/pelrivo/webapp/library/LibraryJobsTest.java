package de.pelrivo.webapp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import de.pelrivo.webapp.library.user.UserManager;
import de.pelrivo.webapp.library.user.UserProfile;
import de.pelrivo.webapp.library.utils.AccessibilityUtils;
import de.pelrivo.webapp.library.utils.AsyncTaskUtil;
import de.pelrivo.webapp.library.utils.CropImageUtil;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    private static final String PROFILE_KEY = "user.profile.json.data";
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @After
    public void cleanUserManager() {
        UserManager.getInstance().clean();
        UserManager.getInstance().clearCachedUserProfile(app);
    }

    @Test
    public void userProfileIsCachedAndLoadedOnlyThroughAnEnabledLogin() {
        UserManager manager = UserManager.getInstance();
        SettingsHelper.set(app, PROFILE_KEY, "{\"userId\":\"u1\",\"displayName\":\"Ada\"}");
        manager.init(app);
        assertEquals("Ada", manager.getUserProfile().displayName);

        // The login is disabled: nothing is asked and the cache stays.
        manager.loadUserProfile(app);
        assertTrue(SettingsHelper.contains(app, PROFILE_KEY));

        UserProfile profile = new UserProfile();
        profile.userId = "u2";
        Application.getInstance().getQuantyooTracker().setEnabled(true);
        Application.getInstance().getQuantyooTracker().setLoggedIn(profile);
        manager.loadUserProfile(app);
        assertEquals("u2", manager.getUserProfile().userId);
        assertEquals("{\"userId\":\"u2\"}", SettingsHelper.getString(app, PROFILE_KEY, ""));

        Application.getInstance().getQuantyooTracker().setLoggedIn(null);
        manager.loadUserProfile(app);
        assertFalse(SettingsHelper.contains(app, PROFILE_KEY));
    }

    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor tmpCursor = new MatrixCursor(p);
            tmpCursor.addRow(new Object[] {"/storage/DCIM/a.jpg"});
            return tmpCursor;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cropStartsUCropWithItsOptions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri photo = Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "1_copy.jpg"));
        CropImageUtil.cropImageForCamera(photo, activity, "1:1");
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo, crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(0xFFB01E3C, crop.getIntExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, 0));
        assertEquals(0xFF7A1429, crop.getIntExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, 0));
        CropImageUtil.cropImageForCamera(photo, activity, "4:3");
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(UCrop.EXTRA_ASPECT_RATIO_X));

        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        Uri picked = CropImageUtil.getRealPathFromURI(Uri.parse("content://media.test/images/5"), activity);
        assertEquals("/storage/DCIM/a.jpg", picked.toString());
        CropImageUtil.cropImageForGallery(picked, activity);
        crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///storage/DCIM/a.jpg", crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI).toString());
        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(System.currentTimeMillis());
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), date + "_copy.jpg").getPath(),
                crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI).toString());
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
    }

    private static byte[] png() {
        ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, tmpOut);
        return tmpOut.toByteArray();
    }

    @Test
    public void loadersFetchAudioAndImages() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            byte[] audio = {82, 73, 70, 70, 1, 2, 3, 4, 5};
            for (int i = 0; i < 2; i++) {
                server.enqueue(new MockResponse().setBody(new Buffer().write(audio)));
            }
            File file = File.createTempFile("audio", ".wav");
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                new AsyncTaskUtil.AudioAsync(out.getFD()).execute(server.url("/a.wav").toString()).get(5, TimeUnit.SECONDS);
            }
            assertEquals(new String(audio, "ISO-8859-1"), new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
            server.takeRequest();
            server.takeRequest();

            server.enqueue(new MockResponse().setBody(new Buffer().write(png())));
            String url = server.url("/cover").toString();
            Bitmap bitmap = new AsyncTaskUtil.BitmapAsync().execute("{\"url\":\"" + url + "\",\"data\":{\"id\":\"7 8\",\"empty\":\"\"}}")
                    .get(5, TimeUnit.SECONDS);
            assertEquals(3, bitmap.getWidth());
            RecordedRequest post = server.takeRequest();
            assertEquals("POST", post.getMethod());
            assertEquals("application/x-www-form-urlencoded", post.getHeader("Content-type"));
            assertEquals("id=7+8", post.getBody().readUtf8());

            server.enqueue(new MockResponse().setBody(new Buffer().write(png())));
            assertNotNull(new AsyncTaskUtil.BitmapAsync().execute("{\"url\":\"" + url + "\"}").get(5, TimeUnit.SECONDS));
            assertEquals("GET", server.takeRequest().getMethod());

            // Without a url nothing is fetched.
            assertNull(new AsyncTaskUtil.BitmapAsync().execute("{\"url\":\"\"}").get(5, TimeUnit.SECONDS));
            assertNull(new AsyncTaskUtil.BitmapAsync().execute("{}").get(5, TimeUnit.SECONDS));
            assertEquals(4, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void requestFocusSendsViewFocusedAfterOneSecond() {
        List<Integer> events = new ArrayList<>();
        View view = new View(app);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                events.add(eventType);
            }
        });
        AccessibilityUtils.requestFocus(view);
        AccessibilityUtils.requestFocus(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(AccessibilityEvent.TYPE_VIEW_FOCUSED), events);
    }
}
