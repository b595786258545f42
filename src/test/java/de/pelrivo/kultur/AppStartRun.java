/*
 * Starts the app without a screen. It builds MainActivity, finds its WebView and prints the app
 * class, the screen and the loaded URL. It then connects a car browser to KonsoleAutoService and
 * prints each root item, marked browsable or playable. Its only assertion is that the root listing
 * arrived, so the printed lines are the result to read.
 */
package de.pelrivo.kultur;

import static org.junit.Assert.assertNotNull;

import android.support.v4.media.MediaBrowserCompat;
import android.webkit.WebView;

import de.pelrivo.webapp.library.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The README's start command: prints the launcher screen and the car root items. */
@RunWith(RobolectricTestRunner.class)
public class AppStartRun {

    @Test
    public void startApp() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Searched from the decor view, since the WebView can sit anywhere in the layout; null if
        // there is none.
        WebView webView = findWebView(activity.getWindow().getDecorView());
        System.out.println(app.getClass().getName() + ", screen: " + activity.getClass().getName() + ", WebView URL: "
                + (webView != null ? webView.getUrl() : null));

        MediaBrowserCompat browser = CarFixtures.connectCar(app);
        // browse returns null if the children do not arrive within 10 seconds.
        List<MediaBrowserCompat.MediaItem> items = CarFixtures.browse(browser, browser.getRoot());
        assertNotNull(items);
        System.out.println("Car root '" + browser.getRoot() + "':");
        for (MediaBrowserCompat.MediaItem item : items) {
            System.out.println("  " + item.getMediaId() + ": " + item.getDescription().getTitle()
                    + (item.isBrowsable() ? " (browsable)" : " (playable)"));
        }
        browser.disconnect();
        CarFixtures.service.destroy();
    }

    private static WebView findWebView(android.view.View view) {
        // Depth-first: the children are searched before the view itself and the first match is
        // returned. A view that is not a ViewGroup skips the loop.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView tmpFound = findWebView(((android.view.ViewGroup) view).getChildAt(i));
            if (tmpFound != null) {
                return tmpFound;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }
}
