package de.pelrivo.webapp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.android.gms.cast.framework.OptionsProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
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

import de.pelrivo.chromecast.R;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzEmptyImpl;
import de.pelrivo.webapp.library.interfaces.bonus.system.BonusSystemEmptyImpl;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationEmptyImpl;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuthEmptyImpl;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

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

    @Test
    public void castOptionsComeFromTheManifestProviderAndMediaKeepsItsDefaults() throws Exception {
        Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        OptionsProvider provider = (OptionsProvider) Class.forName(
                meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")).newInstance();
        assertEquals("CC1AD845", provider.getCastOptions(app).getReceiverApplicationId());
        Resources resources = app.getResources();
        Context custom = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(app.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.receiver_application_id ? "ABCD1234" : resources.getString(id);
                    }
                };
            }
        };
        assertEquals("ABCD1234", provider.getCastOptions(custom).getReceiverApplicationId());

        KonsoleCastMedia media = new KonsoleCastMedia.Builder("http://127.0.0.1/live.mp3").build();
        assertEquals("audio/*|||null|-1|-1", media.getContentType() + "|" + media.getTitle() + "|" + media.getSubTitle()
                + "|" + media.getCoverUrl() + "|" + media.getStreamType() + "|" + media.getStartPos());
        for (String blank : new String[] {null, "", "  "}) {
            try {
                new KonsoleCastMedia.Builder(blank);
                fail(blank);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    public static class Widget extends AppWidgetProvider {
    }

    private final List<Object> loaded = new ArrayList<>();
    private final Target target = new Target() {
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) { loaded.add(bitmap); }
        public void onBitmapFailed(Exception e, Drawable errorDrawable) { loaded.add(errorDrawable); }
        public void onPrepareLoad(Drawable placeHolderDrawable) { }
    };

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static ImageView icon(View view) {
        return view.findViewById(android.R.id.icon);
    }

    @Test
    public void picassoDeliversToTargetWidgetAndNotification() throws Exception {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // Android creates the manifest's providers at process start; Robolectric on first use.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/img") ? new MockResponse().setBody(new Buffer().write(png()))
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            Picasso.get().load(server.url("/img1").toString()).into(target);
            idleUntil(() -> loaded.size() == 1);
            Drawable error = new ColorDrawable(Color.RED);
            Picasso.get().load(server.url("/none1").toString()).error(error).into(target);
            idleUntil(() -> loaded.size() == 2);
            Picasso.get().load(server.url("/none2").toString()).error(R_2.drawable.ic_camera_capture).into(target);
            idleUntil(() -> loaded.size() == 3);
            assertTrue(loaded.get(0) instanceof Bitmap);
            assertSame(error, loaded.get(1));
            assertNotNull(loaded.get(2));

            int layout = android.R.layout.activity_list_item;
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int widgetId = widgets.createWidget(Widget.class, layout);
            RemoteViews views = new RemoteViews(app.getPackageName(), layout);
            Picasso.get().load(server.url("/img2").toString()).into(views, android.R.id.icon, new int[] {widgetId});
            idleUntil(() -> icon(widgets.getViewFor(widgetId)).getDrawable() != null);
            assertTrue(icon(widgets.getViewFor(widgetId)).getDrawable() instanceof BitmapDrawable);

            RemoteViews content = new RemoteViews(app.getPackageName(), layout);
            Notification notification = new Notification.Builder(app, "10001").setSmallIcon(android.R.drawable.ic_media_play)
                    .setCustomContentView(content).build();
            Picasso.get().load(server.url("/img3").toString()).into(content, android.R.id.icon, 42, notification);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            idleUntil(() -> shadowOf(manager).getNotification(42) != null);
            assertTrue(icon(shadowOf(manager).getNotification(42).contentView.apply(app, null)).getDrawable() instanceof BitmapDrawable);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void disabledIntegrationsIgnoreCallsAndGiveNeutralValues() {
        AdswizzEmptyImpl ads = new AdswizzEmptyImpl();
        ads.init(app);
        ads.onAppEnteredForeground();
        ads.requestClientSideAdswizzAd(new Bundle(), null, "tag");
        assertFalse(ads.isAdswizzEnabled() || ads.hasServerSideInsertion() || ads.hasClientSideInsertion() || ads.hasClientSideAdResponseData());
        assertEquals("", ads.getListenerId());
        assertNull(ads.getCurrentAdURL());
        assertEquals("http://127.0.0.1/a", ads.decorateURL("http://127.0.0.1/a"));

        GeoLocationEmptyImpl geo = new GeoLocationEmptyImpl();
        geo.getPositionLatLng(null, null, null);
        assertEquals(0, geo.getManifestLocationPermissions().length);
        assertFalse(geo.isLocationServicesEnabled());

        SteadyAuthEmptyImpl steady = new SteadyAuthEmptyImpl();
        steady.onSteadyLogin(app);
        steady.saveSteadyCredentials(app, new HashMap<>());
        assertFalse(steady.isEnabled() || steady.hasConsentPrefKey(app) || steady.areCredentialsValid(new HashMap<>()));
        assertNull(steady.getSteadyCredentials(app, "client"));
        assertNull(steady.getSteadyConfigDocId());
        assertNull(steady.getSteadyCredentialsDocId());

        BonusSystemEmptyImpl bonus = new BonusSystemEmptyImpl();
        bonus.onBaseConfigDocUpdated();
        assertFalse(bonus.isEnabled());
        assertNull(bonus.getDataStoreName());
        assertNull(bonus.getLoginKeyId());
        assertEquals(0, bonus.getStreamOnGoingInterval() + bonus.getPodcastOnGoingInterval());
    }
}
