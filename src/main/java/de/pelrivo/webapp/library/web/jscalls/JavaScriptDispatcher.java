package de.pelrivo.webapp.library.web.jscalls;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Runs the native side's calls into the web app shown in the WebView, always on the main thread.
 * There is one while a web app is shown; getInstance() is null otherwise.
 *
 * The page's functions are called as:
 *   onSleepTimerMessage(state, remainingSeconds)
 *   jsCallback(downloadId, "progress", percent), jsCallback(downloadId, "complete"),
 *   jsCallback(downloadId, "failed")
 */
public class JavaScriptDispatcher {

    public static final String SLEEP_TIMER_FUNCTION = "onSleepTimerMessage";

    private static JavaScriptDispatcher instance;

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean allowJSFuncCalls = false;

    private JavaScriptDispatcher(WebView webView) {
        this.webView = webView;
    }

    public static JavaScriptDispatcher getInstance() {
        return instance;
    }

    /**
     * Makes the dispatcher run its calls in this WebView, until it is detached.
     */
    public static JavaScriptDispatcher attach(WebView webView) {
        instance = new JavaScriptDispatcher(webView);
        return instance;
    }

    public static void detach(WebView webView) {
        if (instance != null && instance.webView == webView) {
            instance.allowJSFuncCalls = false;
            instance = null;
        }
    }

    /**
     * True once the page has loaded, until the screen goes away.
     */
    public boolean isAllowJSFuncCalls() {
        return allowJSFuncCalls;
    }

    public void setAllowJSFuncCalls(boolean allowJSFuncCalls) {
        this.allowJSFuncCalls = allowJSFuncCalls;
    }

    public void dispatchPlayerSleepTimerMessage(String state, int remainingSeconds) {
        runFunction(SLEEP_TIMER_FUNCTION, JSONObject.quote(state) + ", " + remainingSeconds);
    }

    public void dispatchDownloadProgressFunction(String jsCallback, String downloadID, String progress) {
        runFunction(jsCallback, JSONObject.quote(downloadID) + ", \"progress\", " + Integer.parseInt(progress));
    }

    public void dispatchDownloadCompleteFunction(String jsCallback, String downloadID) {
        runFunction(jsCallback, JSONObject.quote(downloadID) + ", \"complete\"");
    }

    public void dispatchDownloadFailedFunction(String jsCallback, String downloadID) {
        runFunction(jsCallback, JSONObject.quote(downloadID) + ", \"failed\"");
    }

    private void runFunction(String function, String arguments) {
        final String script = function + "(" + arguments + ");";
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }
}
