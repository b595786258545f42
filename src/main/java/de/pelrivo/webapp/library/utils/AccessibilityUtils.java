/*
 * Sends a view-focused accessibility event for a view after one second, posted to the main looper
 * so it can be called from any thread; a null view is ignored.
 */
package de.pelrivo.webapp.library.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityUtils {

    public static void requestFocus(View view) {
        if (view == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }, 1000);
    }
}
