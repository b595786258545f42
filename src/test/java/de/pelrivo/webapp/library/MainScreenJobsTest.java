/*
 * Each test starts MainActivity through Robolectric and calls onPageFinished by hand so the web
 * app counts as loaded. It then drives one component and reads its effect from the WebView's last
 * evaluated script, from started activities, from the MainActivity log, or from SettingsHelper.
 * Player, TimerManager and JavaScriptDispatcher are singletons that outlive a test, so tearDown
 * resets the player, unbinds it when bound, cleans the timer and destroys any activity. The local
 * MockWebServer, when a test starts one, is shut down there too. @Config installs the mime-type
 * shadow for every test in the class.
 */
package de.pelrivo.webapp.library;

import static de.pelrivo.kultur.CarFixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.C;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.receivers.DownloadCompleteReceiver;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.DownloadProgressTask;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The main screen's web app and what talks to it: the sleep timer, opening a finished download
 * and the download progress calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenJobsTest.MimeTypeDownloadManager.class)
public class MainScreenJobsTest {

    /**
     * The host's download service: Robolectric's, plus the mime type of a download (that of its
     * request), which Robolectric's lacks.
     */
    @Implements(DownloadManager.class)
    public static class MimeTypeDownloadManager extends ShadowDownloadManager {
        /**
         * Returns the mime type set on the queued request, or null when the request had none. The
         * download test uses that null to reach the open-failed path.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            CharSequence tmpType = shadowOf(getRequest(id)).getMimeType();
            return tmpType == null ? null : tmpType.toString();
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests set this controller and the server field only when they need them, which is why
     * tearDown null-checks both.
     */
    private ActivityController<MainActivity> controller;
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        Player.getInstance().reset();
        // The service is unbound only when a test actually bound it.
        if (Player.getInstance().isServiceBound()) {
            Player.getInstance().unBindService(app);
        }
        TimerManager.clean();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /** The launcher screen as the host starts it, its page loaded. */
    private WebView showWebApp() {
        // setup() runs the activity through create, start and resume. The WebView is the first
        // child of the content frame.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView tmpWebView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.webapp_url), shadowOf(tmpWebView).getLastLoadedUrl());
        // Robolectric loads no page, so calling onPageFinished by hand is what lets the web app
        // receive script calls.
        shadowOf(tmpWebView).getWebViewClient().onPageFinished(tmpWebView, shadowOf(tmpWebView).getLastLoadedUrl());
        return tmpWebView;
    }

    /**
     * Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 26 ms each). The host has no MP3
     * decoder, so the player plays them on its clock, as long as they last.
     */
    private static byte[] mp3(int frames) {
        // Each frame is 417 bytes, and only its first four header bytes are set, leaving the rest
        // as zero. For example, 200 frames last about 200 x 26 ms, which is about 5.2 s.
        byte[] tmpBytes = new byte[417 * frames];
        for (int i = 0; i < tmpBytes.length; i += 417) {
            tmpBytes[i] = (byte) 0xFF;
            tmpBytes[i + 1] = (byte) 0xFB;
            tmpBytes[i + 2] = (byte) 0x90;
            tmpBytes[i + 3] = (byte) 0x44;
        }
        return tmpBytes;
    }

    @Test
    public void sleepTimerPausesPlaybackClearsItselfAndTellsTheWebApp() throws Exception {
        WebView webView = showWebApp();
        server = new MockWebServer();
        // About 5.2 s of audio outlasts the 1 s timer, so the pause seen later comes from the
        // timer and not from the stream ending.
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(mp3(200))));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Intent tmpIntent = new Intent(app, ExoPlayerService.class);
        // The service is created directly and its binder is registered, so bindService connects to
        // this instance. idleUntil then waits for the connection callback.
        ExoPlayerService service = Robolectric.buildService(ExoPlayerService.class, tmpIntent).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExoPlayerService.class), service.onBind(tmpIntent));
        assertTrue(Player.getInstance().bindService(app));
        idleUntil(() -> Player.getInstance().isServiceBound(), 2000);
        Player.getInstance().setup(app, null, null, C.CONTENT_TYPE_OTHER);
        Player.getInstance().playStream(new Player.PlayerPlayData(app, server.url("/tone.mp3").toString(), null,
                "tone", false, null, null, null, 0, 0, 1f, -1, null, true));
        idleUntil(() -> Player.getInstance().isPlaying(), 10000);
        assertTrue(Player.getInstance().isPlaying());

        // The timer is one second long, as the 60 to 60000 ms check in the last test shows. The
        // ELAPSING state is stored at once.
        TimerManager.getInstance().setPlayerTimer(app, 1);
        assertEquals("ELAPSING", SettingsHelper.getString(app, TimerManager.SLEEP_TIMER_STATE, null));
        assertTrue(TimerManager.getInstance().isPlayerTimerActive(app));
        idleUntil(() -> !TimerManager.getInstance().isTimerSet(app), 3000);

        // The pause shows both in the underlying player and in the Player wrapper. The timer is
        // cleared, and the web app gets the ELAPSED message.
        assertFalse(service.getPlayer().getPlayWhenReady());
        assertFalse(Player.getInstance().isPlaying());
        assertFalse(TimerManager.getInstance().isTimerSet(app));
        assertEquals("NO_TIMER", SettingsHelper.getString(app, TimerManager.SLEEP_TIMER_STATE, null));
        assertEquals("onSleepTimerMessage(\"ELAPSED\", 0);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    /**
     * Enqueues a shadow download with the given status and byte counts and returns its id. A null
     * mime type is left unset, so MimeTypeDownloadManager reports null for it.
     */
    private static long download(String mimeType, int status, long bytes, long total) {
        DownloadManager.Request tmpRequest = new DownloadManager.Request(Uri.parse("http://127.0.0.1/file"));
        if (mimeType != null) {
            tmpRequest.setMimeType(mimeType);
        }
        shadowOf(tmpRequest).setStatus(status);
        shadowOf(tmpRequest).setBytesSoFar(bytes);
        shadowOf(tmpRequest).setTotalSize(total);
        return ((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(tmpRequest);
    }

    /**
     * Returns the messages logged under the MainActivity tag, oldest first; these record whether
     * opening a file succeeded or failed.
     */
    private List<String> fileOpenReports() {
        List<String> tmpReports = new ArrayList<>();
        for (ShadowLog.LogItem tmpItem : ShadowLog.getLogsForTag("MainActivity")) {
            tmpReports.add(tmpItem.msg);
        }
        return tmpReports;
    }

    /**
     * The looper is idled after the broadcast so that the receiver has run before the test checks
     * anything.
     */
    private void downloadComplete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishedDownloadOpensItsFileUnknownIdsAreIgnoredAndNoMimeTypeFails() {
        showWebApp();
        // The test takes the first receiver registered for ACTION_DOWNLOAD_COMPLETE, which the
        // cast requires to be a DownloadCompleteReceiver.
        DownloadCompleteReceiver receiver = (DownloadCompleteReceiver) shadowOf((android.app.Application) app)
                .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).get(0);
        download(null, DownloadManager.STATUS_RUNNING, 0, 0); // the host numbers downloads from 0, the phone from 1
        long pdf = download("application/pdf", DownloadManager.STATUS_SUCCESSFUL, 10, 10);
        // The receiver acts only on ids handed to it through addDownloadId.
        receiver.addDownloadId(pdf);

        // The id pdf+100 was never registered, so no activity starts and nothing is logged.
        downloadComplete(pdf + 100);
        assertNull(shadowOf((android.app.Application) app).getNextStartedActivity());
        assertTrue(fileOpenReports().isEmpty());

        // The view intent carries the request's mime type and the URI that DownloadManager gives
        // for the file, and the success is logged.
        downloadComplete(pdf);
        Intent tmpView = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertNotNull(tmpView);
        assertEquals(Intent.ACTION_VIEW, tmpView.getAction());
        assertEquals("application/pdf", tmpView.getType());
        assertEquals(((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(pdf),
                tmpView.getData());
        assertNotNull(tmpView.getData());
        assertEquals(List.of("onFileOpenSuccess"), fileOpenReports());

        // With no mime type no activity starts, and a failure is logged after the earlier success.
        long noType = download(null, DownloadManager.STATUS_SUCCESSFUL, 10, 10);
        receiver.addDownloadId(noType);
        downloadComplete(noType);
        assertNull(shadowOf((android.app.Application) app).getNextStartedActivity());
        assertEquals(List.of("onFileOpenSuccess", "onFileOpenFailed"), fileOpenReports());
    }

    @Test
    public void downloadProgressThenCompleteOrFailedReachTheNamedCallback() throws Exception {
        WebView webView = showWebApp();
        List<String> scripts = new ArrayList<>();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // One whose size is not known yet fails, one of 100 bytes completes; the task polls every 3 s.
        long failed = download("audio/mpeg", DownloadManager.STATUS_RUNNING, 25, -1);
        // The first argument is the id string that is passed back to the callback, and the second
        // is the callback's name.
        new DownloadProgressTask(app, String.valueOf(failed), "onDl").execute(failed);
        // The first poll runs at once. After a status change the test waits up to 4 s, which
        // covers one 3 s poll interval.
        idleUntil(() -> scriptsRun(webView, scripts) >= 1, 1000);
        shadowOf(downloads.getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        idleUntil(() -> scriptsRun(webView, scripts) >= 2, 4000);
        long running = download("audio/mpeg", DownloadManager.STATUS_RUNNING, 25, 100);
        new DownloadProgressTask(app, String.valueOf(running), "onDl").execute(running);
        idleUntil(() -> scriptsRun(webView, scripts) >= 3, 1000);
        shadowOf(downloads.getRequest(running)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idleUntil(() -> scriptsRun(webView, scripts) >= 4, 4000);
        // An unknown id (or a removed download) fails at once.
        new DownloadProgressTask(app, "77", "onDl").execute(77L);
        idleUntil(() -> scriptsRun(webView, scripts) >= 5, 1000);
        // Progress is a percentage of the total. For example, 25 of 100 bytes gives 25, while 25
        // bytes of an unknown total of -1 gives 0.
        assertEquals(List.of("onDl(\"" + failed + "\", \"progress\", 0);", "onDl(\"" + failed + "\", \"failed\");",
                "onDl(\"" + running + "\", \"progress\", 25);", "onDl(\"" + running + "\", \"complete\");",
                "onDl(\"77\", \"failed\");"), scripts);
    }

    /** Adds the WebView's last script to the list when it is a new one; the polls run seconds apart. */
    private static int scriptsRun(WebView webView, List<String> scripts) {
        // A script equal to the last one recorded is skipped. For example, two polls that both
        // send progress 25 count as one entry.
        String tmpScript = shadowOf(webView).getLastEvaluatedJavascript();
        if (tmpScript != null && (scripts.isEmpty() || !tmpScript.equals(scripts.get(scripts.size() - 1)))) {
            scripts.add(tmpScript);
        }
        return scripts.size();
    }

    @Test
    public void timerRulesAndTheDispatcherOnlyWhileTheWebAppIsShown() throws Exception {
        TimerManager timer = TimerManager.getInstance();
        assertFalse(timer.isTimerSet(app));
        assertFalse(timer.isPlayerTimerActive(app));
        // A timer of 0 sets nothing.
        timer.setPlayerTimer(app, 0);
        assertFalse(timer.isTimerSet(app));

        timer.setPlayerTimer(app, 60);
        assertTrue(timer.isTimerSet(app));
        assertTrue(timer.isPlayerTimerActive(app));
        long tmpEnd = timer.getTimerFromSharedPrefs(app);
        // 60 means an end about 60000 ms from now, so the unit is seconds. The 5 s tolerance
        // absorbs the time between the call and the check.
        assertTrue(Math.abs(tmpEnd - System.currentTimeMillis() - 60000) < 5000);
        // With an end in the past the timer is still set but no longer active. isTimerSet checks
        // that a timer is stored, and isPlayerTimerActive checks that its end is still ahead.
        timer.setTimerInSharePrefs(app, System.currentTimeMillis() - 1000);
        assertTrue(timer.isTimerSet(app));
        assertFalse(timer.isPlayerTimerActive(app));
        // Removing the timer clears it and stores NO_TIMER as the state.
        timer.removePlayerTimer(app);
        assertFalse(timer.isTimerSet(app));
        assertFalse(timer.isPlayerTimerActive(app));
        assertEquals("NO_TIMER", SettingsHelper.getString(app, TimerManager.SLEEP_TIMER_STATE, null));

        // Elapsing with no player bound and no web app shown: the player service gets the pause broadcast.
        timer.setPlayerTimer(app, 1);
        idleUntil(() -> !timer.isTimerSet(app), 3000);
        assertFalse(timer.isTimerSet(app));
        // The pause broadcast is sent with the app's package set, so only the app's own receivers
        // get it.
        Intent tmpPause = shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .filter(i -> "com.pelrivo.mediaplayer.state.pause".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(tmpPause);
        assertEquals(app.getPackageName(), tmpPause.getPackage());

        // No dispatcher exists before MainActivity is created.
        assertNull(JavaScriptDispatcher.getInstance());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        JavaScriptDispatcher dispatcher = JavaScriptDispatcher.getInstance();
        assertNotNull(dispatcher);
        // Script calls stay disallowed until the page has finished loading.
        assertFalse(dispatcher.isAllowJSFuncCalls());
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertSame(dispatcher, JavaScriptDispatcher.getInstance());
        assertTrue(dispatcher.isAllowJSFuncCalls());
        controller.pause().stop().destroy();
        // Clearing the controller keeps tearDown from destroying the activity a second time. After
        // destroy there is no instance, and the old dispatcher refuses script calls.
        controller = null;
        assertNull(JavaScriptDispatcher.getInstance());
        assertFalse(dispatcher.isAllowJSFuncCalls());
    }
}
