/*
 * Shows the web app in a WebView, hooks the JavaScript dispatcher into it, and opens finished
 * downloads through a broadcast receiver. onCreate builds the WebView, attaches the dispatcher,
 * and lets JavaScript calls through only once a page has finished loading. It then registers the
 * download receiver and loads the web app's URL from resources. onDestroy undoes this: the
 * receiver goes off, its pending download ids are dropped, the dispatcher is detached and the
 * WebView destroyed.
 */
package de.pelrivo.webapp.library.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.receivers.DownloadCompleteReceiver;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * The launcher screen: the web app, shown in a WebView that the JavaScriptDispatcher talks to.
 */
public class MainActivity extends AppCompatActivity implements DownloadCompleteReceiver.Listener {
    private static final String TAG = "MainActivity";

    /**
     * Built in code rather than from a layout, and it is the whole content view.
     */
    private WebView webView;
    private DownloadCompleteReceiver downloadCompleteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        // JavaScript and DOM storage are both off by default in a WebView, so they are switched on
        // before the first page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setContentView(webView);

        // Attached before loadUrl, so the dispatcher is in place when the page starts.
        final JavaScriptDispatcher dispatcher = JavaScriptDispatcher.attach(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished page load, reloads and navigations included; this class
                // never sets the flag back to false.
                dispatcher.setAllowJSFuncCalls(true);
            }
        });

        // Opens finished downloads whose ids the web app's download requests add.
        downloadCompleteReceiver = new DownloadCompleteReceiver(this);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The exported flag exists from Android 13 (API 33); the download-complete broadcast is
        // sent by the system download manager, outside this app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadCompleteReceiver, filter);
        }

        webView.loadUrl(getString(R.string.webapp_url));
    }

    @Override
    public void onFileOpenSuccess() {
        Log.d(TAG, "onFileOpenSuccess");
    }

    @Override
    public void onFileOpenFailed() {
        Log.d(TAG, "onFileOpenFailed");
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast reaches the receiver while its download ids are
        // cleared on the next line.
        unregisterReceiver(downloadCompleteReceiver);
        downloadCompleteReceiver.removeAllDownloadIds();
        JavaScriptDispatcher.detach(webView);
        // Destroyed after the dispatcher is detached and before super.onDestroy; the WebView must
        // not be used after this.
        webView.destroy();
        super.onDestroy();
    }
}
