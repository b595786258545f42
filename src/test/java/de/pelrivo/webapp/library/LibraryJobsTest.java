/*
 * Tests a mix of library helpers under Robolectric: the cached user profile and its login gate,
 * the uCrop intents from CropImageUtil, and the AsyncTaskUtil audio and bitmap loaders. It also
 * covers delayed accessibility focus, Cast options and media defaults, Picasso delivery to
 * targets, widgets and notifications, the empty integration stubs, analytics tracking and the
 * CameraX fragment. The loaded list is filled by the Picasso target and reused by the
 * accessibility test. reset() clears the analytics, user and Picasso singletons before and after
 * every test, so no test sees another's state. Work that finishes asynchronously is awaited by
 * idling the main looper, directly or through idleUntil.
 */
package de.pelrivo.webapp.library;

import static android.hardware.camera2.CameraCharacteristics.*;
import static de.pelrivo.kultur.CarFixtures.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.appwidget.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.hardware.camera2.*;
import android.net.Uri;
import android.os.*;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.*;

import androidx.camera.core.Camera;
import androidx.camera.core.*;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.FragmentActivity;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Tracker;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.squareup.picasso.*;
import com.yalantis.ucrop.*;

import de.pelrivo.analytics_atinternet.*;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.kultur.CarFixtures;
import de.pelrivo.webapp.library.fragments.CameraFragment;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzEmptyImpl;
import de.pelrivo.webapp.library.interfaces.bonus.system.BonusSystemEmptyImpl;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationEmptyImpl;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuthEmptyImpl;
import de.pelrivo.webapp.library.tracking.QuantyooTracker;
import de.pelrivo.webapp.library.user.UserManager;
import de.pelrivo.webapp.library.user.UserProfile;
import de.pelrivo.webapp.library.utils.*;

import java.io.*;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import okhttp3.mockwebserver.*;
import okio.Buffer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * This is the SettingsHelper key holding UserManager's cached profile JSON; the profile test
     * seeds and inspects it directly.
     */
    private static final String PROFILE = "user.profile.json.data";
    /**
     * In appTracksScreensMediaAndDoNotTrack this is cast to de.pelrivo.kultur.Application, so that
     * test needs the Robolectric config to use that application class.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * It holds Picasso outcomes in arrival order, either "Bitmap" or the error drawable's simple
     * class name. It also holds accessibility event types as Integers, which is why the element
     * type is Object.
     */
    private final List<Object> loaded = new ArrayList<>();
    /**
     * onPrepareLoad records nothing, so only final outcomes count. onBitmapFailed calls getClass
     * on the error drawable, so every failing load in these tests sets one.
     */
    private final Target target = new Target() {
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) { loaded.add("Bitmap"); }
        public void onBitmapFailed(Exception e, Drawable error) { loaded.add(error.getClass().getSimpleName()); }
        public void onPrepareLoad(Drawable placeHolderDrawable) { }
    };

    @Test
    public void userProfileIsCachedAndLoadedOnlyThroughAnEnabledLogin() {
        // reset() cleans this singleton and clears its cached profile around each test, so the
        // JSON seeded next is the only profile init can find.
        UserManager manager = UserManager.getInstance();
        // The cache is written before init, so init loads the profile from it without any login
        // being involved.
        SettingsHelper.set(app, PROFILE, "{\"userId\":\"u1\",\"displayName\":\"Ada\"}");
        manager.init(app);
        assertEquals("Ada", manager.getUserProfile().displayName);
        manager.loadUserProfile(app); // login disabled: the cache stays
        assertTrue(SettingsHelper.contains(app, PROFILE));

        UserProfile profile = new UserProfile();
        profile.userId = "u2";
        // Until the QuantyooTracker is enabled, loadUserProfile leaves the cache alone, as the
        // call above shows.
        QuantyooTracker login = Application.getInstance().getQuantyooTracker();
        login.setEnabled(true);
        login.setLoggedIn(profile);
        // With login enabled and a logged-in profile, loadUserProfile replaces the in-memory
        // profile and rewrites the cache. A profile with only userId set serializes to just that
        // field.
        manager.loadUserProfile(app);
        assertEquals("u2", manager.getUserProfile().userId);
        assertEquals("{\"userId\":\"u2\"}", SettingsHelper.getString(app, PROFILE, ""));
        // After logging out, loading again removes the cached key instead of storing an empty
        // profile.
        login.setLoggedIn(null);
        manager.loadUserProfile(app);
        assertFalse(SettingsHelper.contains(app, PROFILE));
    }

    /**
     * This fake provider is registered under the media.test authority. Every query answers one row
     * whose only value is a fixed file path, which getRealPathFromURI reads back as the real path.
     */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return new MatrixCursor(p) {{ addRow(new Object[] {"/storage/DCIM/a.jpg"}); }};
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cropStartsUCropWithItsOptions() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Uri photo = Uri.fromFile(new File(pictures, "1_copy.jpg"));
        // For a camera photo the output URI equals the input photo, so the crop overwrites it. The
        // "1:1" ratio becomes an X aspect extra of 1.
        CropImageUtil.cropImageForCamera(photo, activity, "1:1");
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo, crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        // getIntExtra falls back to 0, so a match on this fixed colour value proves that the
        // toolbar colour option was passed.
        assertEquals(0xFFB01E3C, crop.getIntExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, 0));

        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        CropImageUtil.cropImageForGallery(CropImageUtil.getRealPathFromURI(Uri.parse("content://media.test/5"), activity), activity);
        crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///storage/DCIM/a.jpg", crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI).toString());
        // The expected output name is today's date as dd-MM-yyyy plus "_copy.jpg", formatted with
        // Locale.US as the code under test produces it.
        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(System.currentTimeMillis());
        assertEquals(Uri.fromFile(new File(pictures, date + "_copy.jpg")), crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
    }

    /**
     * Starts a MockWebServer on loopback port 0, which picks a free port, answering through the
     * given dispatcher. The caller must shut it down.
     */
    private static MockWebServer server(Dispatcher dispatcher) throws IOException {
        MockWebServer tmpServer = new MockWebServer();
        tmpServer.setDispatcher(dispatcher);
        tmpServer.start(InetAddress.getByName("127.0.0.1"), 0);
        return tmpServer;
    }

    @Test
    public void loadersFetchAudioAndImages() throws Exception {
        // Seven bytes is not a multiple of the 3-byte chunk size, so the chunked answer arrives as
        // chunks of 3, 3 and 1.
        byte[] audio = {82, 73, 70, 70, 1, 2, 3};
        MockWebServer server = server(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                // Paths starting with /chunked get the audio in chunks. Other .wav paths get it in
                // one body, and every remaining path gets a 3-pixel-wide PNG from
                // CarFixtures.png(3).
                if (request.getPath().startsWith("/chunked")) {
                    return new MockResponse().setChunkedBody(new Buffer().write(audio), 3);
                }
                return new MockResponse().setBody(request.getPath().endsWith(".wav") ? new Buffer().write(audio) : new Buffer().write(CarFixtures.png(3)));
            }
        });
        try {
            for (String path : new String[] {"/a.wav", "/chunked.wav"}) {
                File file = File.createTempFile("audio", ".wav");
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    // get waits up to 5 s for the AsyncTask, so the file is fully written before
                    // it is read. The try block closes the descriptor afterwards.
                    new AsyncTaskUtil.AudioAsync(out.getFD()).execute(server.url(path).toString()).get(5, TimeUnit.SECONDS);
                }
                assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
                // Draining this recorded request keeps the later takeRequest calls lined up with
                // the cover requests.
                server.takeRequest();
            }

            // The prefix is left unclosed so that it can be finished either with a data object or
            // with a bare brace.
            String url = "{\"url\":\"" + server.url("/cover") + "\"";
            // With a data object BitmapAsync sends a form-encoded POST. "7 8" is encoded as
            // id=7+8, and the key with an empty value is left out of the body.
            Bitmap bitmap = new AsyncTaskUtil.BitmapAsync().execute(url + ",\"data\":{\"id\":\"7 8\",\"empty\":\"\"}}").get(5, TimeUnit.SECONDS);
            assertEquals(3, bitmap.getWidth());
            RecordedRequest post = server.takeRequest();
            assertEquals("POST application/x-www-form-urlencoded id=7+8",
                    post.getMethod() + " " + post.getHeader("Content-type") + " " + post.getBody().readUtf8());
            // Without a data object the same URL is fetched with a GET.
            assertNotNull(new AsyncTaskUtil.BitmapAsync().execute(url + "}").get(5, TimeUnit.SECONDS));
            assertEquals("GET", server.takeRequest().getMethod());
            assertNull(new AsyncTaskUtil.BitmapAsync().execute("{\"url\":\"\"}").get(5, TimeUnit.SECONDS));
            // The count of 4 is the two audio fetches plus the two cover fetches. The empty URL
            // returned null and added none.
            assertEquals(4, server.getRequestCount()); // without a url nothing is fetched
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void requestFocusSendsViewFocusedAfterOneSecond() {
        // The target's list is reused here as a plain sink for event types.
        List<Object> events = loaded;
        View view = new View(app);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            // The delegate records each event type instead of passing it on, so the test sees
            // exactly what requestFocus sends.
            public void sendAccessibilityEvent(View host, int eventType) { events.add(eventType); }
        });
        AccessibilityUtils.requestFocus(view);
        // A null view is accepted without throwing, and the assertion below shows it queues no
        // event.
        AccessibilityUtils.requestFocus(null);
        // Nothing has been sent at 999 ms, and one TYPE_VIEW_FOCUSED event arrives at 1000 ms.
        // This places the delay at one second and shows the null call added nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(AccessibilityEvent.TYPE_VIEW_FOCUSED), events);
    }

    @Test
    public void castOptionsComeFromTheManifestProviderAndMediaKeepsItsDefaults() throws Exception {
        // The provider class name is read from the manifest's meta-data and instantiated
        // reflectively, so the test uses the class the app declares.
        OptionsProvider provider = (OptionsProvider) Class.forName(app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")).newInstance();
        assertEquals("CC1AD845", provider.getCastOptions(app).getReceiverApplicationId());
        Resources res = app.getResources();
        // This Resources overrides only receiver_application_id and delegates every other id to
        // the real resources.
        Resources custom = new Resources(app.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            public String getString(int id) {
                return id == de.pelrivo.chromecast.R.string.receiver_application_id ? "ABCD1234" : res.getString(id);
            }
        };
        // The overridden id reaching the options shows that getCastOptions reads the receiver id
        // from the resources of the context it is given.
        assertEquals("ABCD1234", provider.getCastOptions(new ContextWrapper(app) {
            public Resources getResources() { return custom; }
        }).getReceiverApplicationId());

        KonsoleCastMedia media = new KonsoleCastMedia.Builder("http://127.0.0.1/live.mp3").build();
        assertEquals("audio/*||null-1-1", media.getContentType() + "|" + media.getTitle() + "|" + media.getSubTitle()
                + media.getCoverUrl() + media.getStreamType() + media.getStartPos());
        // The builder rejects a null URL and an empty one alike with IllegalArgumentException.
        for (String blank : new String[] {null, ""}) {
            assertThrows(IllegalArgumentException.class, () -> new KonsoleCastMedia.Builder(blank));
        }
    }

    /**
     * This empty provider exists only so that ShadowAppWidgetManager has a class to create a
     * widget from.
     */
    public static class Widget extends AppWidgetProvider {
    }

    /**
     * The built-in activity_list_item layout contains an ImageView with id android.R.id.icon; this
     * helper returns its current drawable, or null while no image has been set.
     */
    private static Drawable icon(View view) {
        return ((ImageView) view.findViewById(android.R.id.icon)).getDrawable();
    }

    @Test
    public void picassoDeliversToTargetWidgetAndNotification() throws Exception {
        // Android creates the manifest's providers at process start; Robolectric on first use.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
        // Paths starting with /img get a PNG and every other path gets 404, which drives the error
        // cases.
        MockWebServer server = server(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/img") ? new MockResponse().setBody(new Buffer().write(CarFixtures.png(3))) : new MockResponse().setResponseCode(404);
            }
        });
        try {
            // Each load is awaited through the growing list before the next one starts, so the
            // recorded order matches the order of the loads.
            Picasso.get().load(server.url("/img1").toString()).into(target);
            idleUntil(() -> loaded.size() == 1, 10000);
            Picasso.get().load(server.url("/none1").toString()).error(new ColorDrawable(Color.RED)).into(target);
            idleUntil(() -> loaded.size() == 2, 10000);
            // A ColorDrawable given as the error image arrives as it was passed, while a drawable
            // resource id arrives as a BitmapDrawable.
            Picasso.get().load(server.url("/none2").toString()).error(R.drawable.ic_camera_capture).into(target);
            idleUntil(() -> loaded.size() == 3, 10000);
            assertEquals("[Bitmap, ColorDrawable, BitmapDrawable]", loaded.toString());

            int layout = android.R.layout.activity_list_item;
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int widgetId = widgets.createWidget(Widget.class, layout);
            // Picasso updates the RemoteViews of the given widget ids, and the wait polls the
            // widget's view until the icon is set.
            Picasso.get().load(server.url("/img2").toString()).into(new RemoteViews(app.getPackageName(), layout), android.R.id.icon, new int[] {widgetId});
            idleUntil(() -> icon(widgets.getViewFor(widgetId)) != null, 10000);
            assertTrue(icon(widgets.getViewFor(widgetId)) instanceof BitmapDrawable);

            RemoteViews content = new RemoteViews(app.getPackageName(), layout);
            // Picasso posts the given notification under id 42 once the bitmap is in the content
            // view. Applying that view shows the icon as a BitmapDrawable.
            Picasso.get().load(server.url("/img3").toString()).into(content, android.R.id.icon, 42,
                    new Notification.Builder(app, "10001").setSmallIcon(android.R.drawable.ic_media_play).setCustomContentView(content).build());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            idleUntil(() -> shadowOf(manager).getNotification(42) != null, 10000);
            assertTrue(icon(shadowOf(manager).getNotification(42).contentView.apply(app, null)) instanceof BitmapDrawable);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void disabledIntegrationsIgnoreCallsAndGiveNeutralValues() {
        AdswizzEmptyImpl ads = new AdswizzEmptyImpl();
        GeoLocationEmptyImpl geo = new GeoLocationEmptyImpl();
        // Calls with null arguments and the config update are made only to show that the stubs
        // accept them without throwing.
        geo.getPositionLatLng(null, null, null);
        SteadyAuthEmptyImpl steady = new SteadyAuthEmptyImpl();
        BonusSystemEmptyImpl bonus = new BonusSystemEmptyImpl();
        bonus.onBaseConfigDocUpdated();
        // Every flag of every empty implementation reads false, so none of them reports being
        // enabled or holding valid credentials.
        assertFalse(ads.isAdswizzEnabled() || ads.hasServerSideInsertion() || ads.hasClientSideInsertion() || geo.isLocationServicesEnabled()
                || steady.isEnabled() || steady.areCredentialsValid(new HashMap<>()) || bonus.isEnabled());
        // The listener id is empty, and decorateURL returns its input unchanged. The permission
        // list has length 0, the interval is 0, and every other value is null.
        assertEquals("|null|u|0|null|null|null|null|0", ads.getListenerId() + "|" + ads.getCurrentAdURL() + "|" + ads.decorateURL("u")
                + "|" + geo.getManifestLocationPermissions().length + "|" + steady.getSteadyCredentials(app, "id") + "|" + steady.getSteadyConfigDocId()
                + "|" + bonus.getDataStoreName() + "|" + bonus.getLoginKeyId() + "|" + bonus.getStreamOnGoingInterval());
    }

    /**
     * This is the analytics singleton; init() below re-initialises it for each configuration case.
     */
    private final AnalyticsATInternetManager manager = AnalyticsATInternetManager.getInstance();

    /**
     * It runs before and after every test, so leftover tracker, user or Picasso state from one
     * test cannot reach the next.
     */
    @Before
    @After
    public void reset() {
        // runs the app's queued analytics init from the manifest
        ATInternet.reset();
        shadowOf(Looper.getMainLooper()).idle();
        UserManager.getInstance().clean();
        UserManager.getInstance().clearCachedUserProfile(app);
        // Clearing the static singleton makes the next Picasso.get() build a fresh instance
        // instead of reusing the previous test's one.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /**
     * The helper idles the main looper first so that queued init and sends finish. It returns null
     * when initialisation failed, as configurationChecksAndEmptyCustomVars asserts.
     */
    private static Tracker tracker() {
        shadowOf(Looper.getMainLooper()).idle();
        return ATInternet.getInstance().getTracker("defaultTracker");
    }

    /**
     * Each sent hit is formatted as type.action:name, joined by spaces. The hits are cleared
     * afterwards, so each call returns only the hits since the previous call, or "" when there are
     * none.
     */
    private static String hits() {
        String tmpHits = "";
        for (Tracker.SentHit tmpHit : tracker().getSentHits()) {
            tmpHits += " " + tmpHit.type + "." + tmpHit.action + ":" + tmpHit.fields.get("name");
        }
        tracker().clearSentHits();
        return tmpHits.trim();
    }

    @Test
    public void appTracksScreensMediaAndDoNotTrack() {
        de.pelrivo.kultur.Application app = (de.pelrivo.kultur.Application) this.app;
        // The config comes from the app's manifest meta-data, and the TreeMap sorts its keys so
        // the string is stable.
        assertEquals("{log=logc.localhost, logSSL=logs.localhost, secure=true, site=123456}",
                new TreeMap<>(tracker().getConfig()).toString());
        HashMap<Integer, String> labels = new HashMap<>();
        labels.put(1, "kultur");
        // The chapters fill chapter1 to chapter3 in order, and label key 1 becomes custom var x1.
        // level2 and visitorMode=optin are added by the manager.
        app.atinternetTrackView("Startseite", "Radio", "Programm", "id-7", labels);
        assertEquals("{name=Startseite, chapter1=Radio, chapter2=Programm, chapter3=id-7, level2=4, customVars={x1=kultur}, "
                + "visitorMode=optin}", tracker().getSentHits().get(0).fields.toString());
        // Here hits() only clears the screen hit so that the media hits below are read alone.
        hits();

        // A duration of 0 selects the live hit types (liveAudio, liveVideo), and any other
        // duration the plain ones. Each start and stop pair yields play and stop hits with the
        // same name.
        app.atinternetStartTrackAudio("Podcast", 128);
        app.atinternetStopTrackAudio();
        app.atinternetStartTrackAudio("Livestream", 0);
        app.atinternetStopTrackAudio();
        app.atinternetStartTrackVideo("Clip", 500);
        app.atinternetStopTrackVideo();
        app.atinternetStartTrackVideo("Live-TV", 0);
        app.atinternetStopTrackVideo();
        // The media hits carry the same level2 value, 4, as the screen hit.
        assertEquals(4, tracker().getSentHits().get(0).fields.get("level2"));
        assertEquals("audio.play:Podcast audio.stop:Podcast liveAudio.play:Livestream liveAudio.stop:Livestream "
                + "video.play:Clip video.stop:Clip liveVideo.play:Live-TV liveVideo.stop:Live-TV", hits());

        for (boolean doNotTrack : new boolean[] {true, false}) {
            // The flag is set both ways. The looper is idled before each read-back so that any
            // posted work has run.
            app.setDoNotTrack(app, doNotTrack);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(doNotTrack, app.getDoNotTrack(app));
        }
    }

    /**
     * Resets the library and then initialises the manager from a bundle built like the manifest
     * meta-data. Each argument lets one test case vary a single entry.
     */
    private void init(String pixelPageDate, String level2, String siteId) {
        ATInternet.reset();
        Bundle tmpMeta = new Bundle();
        tmpMeta.putString("atinternet.subdomain", "logc.localhost");
        tmpMeta.putString("atinternet.siteid", siteId);
        tmpMeta.putString("atinternet.pixelpagedate", pixelPageDate);
        tmpMeta.putString("atinternet.level2", level2);
        manager.initATInternetModule(tmpMeta);
    }

    @Test
    public void configurationChecksAndEmptyCustomVars() {
        // Without a pixel page date the tracker exists but sends nothing.
        init(null, "4", "123");
        assertTrue(manager.isInitialized());
        manager.track("page", "chapter", null, null, new HashMap<>());
        manager.startTrackAudio("Podcast", 128);
        assertEquals("", hits());
        // A level2 value that is not a number leaves the manager uninitialized.
        init("2024-01-01", "four", "123");
        assertFalse(manager.isInitialized());
        init("2024-01-01", "4", null);
        assertFalse(manager.isInitialized());
        // A missing site id also fails, and then no tracker named defaultTracker exists.
        assertNull(tracker());

        // Empty and null custom var values are left out.
        init("2024-01-01", "4", "123");
        HashMap<Integer, String> labels = new HashMap<>();
        labels.put(1, "");
        labels.put(2, null);
        labels.put(3, "x");
        // An empty chapter string ends up as chapter2=null, the same as the null chapter3.
        manager.track("page", "chapter", "", null, labels);
        assertEquals("{name=page, chapter1=chapter, chapter2=null, chapter3=null, level2=4, customVars={x3=x}, visitorMode=optin}",
                tracker().getSentHits().get(0).fields.toString());
    }

    /**
     * Registers a fake camera2 device with enough characteristics for CameraX to bind it: FULL
     * hardware level, a 640x480 active array and a maximum digital zoom of 8. It also declares one
     * autofocus region with auto mode and two output sizes per format.
     */
    private void addCamera(String id, int lensFacing) {
        CameraCharacteristics tmpChars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics tmpShadow = shadowOf(tmpChars);
        tmpShadow.set(LENS_FACING, lensFacing);
        tmpShadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        tmpShadow.set(SENSOR_ORIENTATION, 90);
        tmpShadow.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        tmpShadow.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        tmpShadow.set(CONTROL_MAX_REGIONS_AF, 1);
        tmpShadow.set(CONTROL_AF_AVAILABLE_MODES, new int[] {CONTROL_AF_MODE_AUTO});
        tmpShadow.set(REQUEST_AVAILABLE_CAPABILITIES, new int[] {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder tmpMap = StreamConfigurationMapBuilder.newBuilder();
        for (Size tmpSize : new Size[] {new Size(640, 480), new Size(320, 240)}) {
            // BLOB (JPEG), YUV_420_888, IMPLEMENTATION_DEFINED (preview)
            tmpMap.addOutputSize(0x21, tmpSize).addOutputSize(0x23, tmpSize).addOutputSize(0x22, tmpSize);
        }
        tmpShadow.set(SCALER_STREAM_CONFIGURATION_MAP, tmpMap.build());
        // The device is added to the shadow CameraManager under the given id; the test adds a back
        // camera as "0" and a front camera as "1".
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, tmpChars);
    }

    /**
     * A tap is a down and an up at point (100, 100), both stamped with the same time.
     */
    private static void tap(View view, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static float zoom(Camera camera) {
        return camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
    }

    @Test
    public void previewFocusZoomAndLensSwitch() throws Exception {
        // The camera permission is granted up front so that the fragment can bind without asking
        // for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", LENS_FACING_BACK);
        addCamera("1", LENS_FACING_FRONT);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CameraFragment fragment = CameraFragment.getInstance("1:1");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Right after the commit the camera is still null because binding completes
        // asynchronously.
        assertNull(ReflectionHelpers.getField(fragment, "camera"));
        tap(fragment.getView().findViewById(R.id.viewFinder), SystemClock.uptimeMillis()); // before binding: ignored
        idleUntil(() -> ReflectionHelpers.getField(fragment, "camera") != null, 10000);
        ProcessCameraProvider provider = ProcessCameraProvider.getInstance(activity).get(5, TimeUnit.SECONDS);
        Camera back = ReflectionHelpers.getField(fragment, "camera");
        Preview preview = ReflectionHelpers.getField(fragment, "preview");
        assertTrue(provider.isBound(preview));
        // Without a switch the fragment binds the back lens, and its preview use case is bound to
        // the provider.
        assertEquals(CameraSelector.LENS_FACING_BACK, back.getCameraInfo().getLensFacing());

        // Tap focuses; a second tap within 500 ms zooms to half the max ratio.
        View viewFinder = fragment.getView().findViewById(R.id.viewFinder);
        tap(viewFinder, SystemClock.uptimeMillis());
        tap(viewFinder, SystemClock.uptimeMillis());
        idleUntil(() -> zoom(back) > 1f, 10000);
        // Half of the maximum ratio of 8 set in addCamera gives the expected 4.
        assertEquals(8f / 2, zoom(back), 0.01f);

        // The switch rebinds with the front lens. The new preview is bound and the old one is
        // unbound, so only one preview stays bound.
        fragment.getView().findViewById(R.id.camera_switch_button).performClick();
        idleUntil(() -> ReflectionHelpers.getField(fragment, "camera") != back, 10000);
        Camera front = ReflectionHelpers.getField(fragment, "camera");
        assertEquals(CameraSelector.LENS_FACING_FRONT, front.getCameraInfo().getLensFacing());
        assertTrue(provider.isBound((Preview) ReflectionHelpers.getField(fragment, "preview")));
        assertFalse(provider.isBound(preview));
    }
}
