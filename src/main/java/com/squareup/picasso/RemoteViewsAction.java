/*
 * Loads a bitmap into one view of a RemoteViews and then pushes the changed views out through a
 * subclass-defined update step. Both complete and error write into the RemoteViews first, then
 * call update, then notify the optional callback. Cancelling drops the callback, so later results
 * go unreported. The two concrete subclasses differ only in how update publishes: one refreshes a
 * set of app widgets, the other re-posts a notification. Each action lazily builds one
 * RemoteViewsTarget, whose equality rests on the RemoteViews and the view id.
 */
package com.squareup.picasso;

import static android.content.Context.NOTIFICATION_SERVICE;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

abstract class RemoteViewsAction extends Action<RemoteViewsAction.RemoteViewsTarget> {
  final RemoteViews remoteViews;
  final int viewId;
  /**
   * Stays null until the first getTarget call builds it through getRemoteViewsTarget.
   */
  private RemoteViewsTarget remoteViewsTarget;
  /**
   * Not final, because cancel sets it to null.
   */
  Callback callback;

  RemoteViewsAction(Picasso picasso, Request data, RemoteViews remoteViews, int viewId,
      int errorResId, int memoryPolicy, int networkPolicy, Object tag, String key, Callback callback) {
    // No target object or error drawable is passed. Subclasses return a RemoteViewsTarget from
    // getTarget() instead.
    super(picasso, null, data, memoryPolicy, networkPolicy, errorResId, null, key, tag, false);

    this.remoteViews = remoteViews;
    this.viewId = viewId;
    this.callback = callback;
  }

  /**
   * The callback is cleared after the base step, so a later complete or error call finds it null
   * and notifies no one.
   */
  @Override void cancel() {
    super.cancel();
    if (callback != null) {
      callback = null;
    }
  }

  /**
   * The bitmap is set before update, so the published views already carry it, and the callback
   * fires only after publishing.
   */
  @Override void complete(Bitmap result, Picasso.LoadedFrom from) {
    remoteViews.setImageViewBitmap(viewId, result);
    update();
    if (callback != null) {
      callback.onSuccess();
    }
  }

  @Override public void error(Exception e) {
    // A zero errorResId applies no resource. The callback still receives the exception.
    if (errorResId != 0) {
      // setImageResource also calls update, so the error image is published with no separate step.
      setImageResource(errorResId);
    }
    if (callback != null) {
      callback.onError(e);
    }
  }

  /**
   * Created once per action, so getTarget() returns the same object on every call.
   */
  RemoteViewsTarget getRemoteViewsTarget() {
    if (remoteViewsTarget == null) {
      remoteViewsTarget = new RemoteViewsTarget(remoteViews, viewId);
    }
    return remoteViewsTarget;
  }

  void setImageResource(int resId) {
    remoteViews.setImageViewResource(viewId, resId);
    update();
  }

  /**
   * Publishes the current remoteViews to wherever the subclass shows them; it is called after
   * every image change.
   */
  abstract void update();

  /**
   * Value object pairing a RemoteViews with a view id; it does nothing beyond equality and
   * hashing.
   */
  static class RemoteViewsTarget {
    final RemoteViews remoteViews;
    final int viewId;

    RemoteViewsTarget(RemoteViews remoteViews, int viewId) {
      this.remoteViews = remoteViews;
      this.viewId = viewId;
    }

    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      RemoteViewsTarget remoteViewsTarget = (RemoteViewsTarget) o;

      // Two targets are equal when they hold the same view id and RemoteViews that compare equal,
      // even if different actions built them.
      return viewId == remoteViewsTarget.viewId && remoteViews.equals(remoteViewsTarget.remoteViews);
    }

    @Override public int hashCode() {
      int result = remoteViews.hashCode();
      // Standard 31-multiplier combination: a RemoteViews hash of 10 and a viewId of 7 give
      // 31*10+7 = 317.
      result = 31 * result + viewId;
      return result;
    }
  }

  static class AppWidgetAction extends RemoteViewsAction {
    private final int[] appWidgetIds;

    AppWidgetAction(Picasso picasso, Request data, RemoteViews remoteViews, int viewId, int[] appWidgetIds, int memoryPolicy, int networkPolicy, String key, Object tag, int errorResId, Callback callback) {
      super(picasso, data, remoteViews, viewId, errorResId, memoryPolicy, networkPolicy, tag, key, callback);
      this.appWidgetIds = appWidgetIds;
    }

    @Override void update() {
      AppWidgetManager manager = AppWidgetManager.getInstance(picasso.context);
      // Every widget id in the array receives the same RemoteViews.
      manager.updateAppWidget(appWidgetIds, remoteViews);
    }

    @Override RemoteViewsTarget getTarget() {
      return super.getRemoteViewsTarget();
    }
  }

  static class NotificationAction extends RemoteViewsAction {
    private final int notificationId;
    private final String notificationTag;
    private final Notification notification;

    NotificationAction(Picasso picasso, Request data, RemoteViews remoteViews,
        int viewId, int notificationId, Notification notification, String notificationTag, int memoryPolicy, int networkPolicy, String key, Object tag, int errorResId, Callback callback) {
      super(picasso, data, remoteViews, viewId, errorResId, memoryPolicy, networkPolicy, tag, key, callback);
      this.notificationId = notificationId;
      this.notificationTag = notificationTag;
      this.notification = notification;
    }

    @Override void update() {
      NotificationManager manager = (NotificationManager) Utils.getService(picasso.context, NOTIFICATION_SERVICE);
      // Posting again under the same tag and id replaces the existing notification instead of
      // adding a new one.
      manager.notify(notificationTag, notificationId, notification);
    }

    @Override RemoteViewsTarget getTarget() {
      return super.getRemoteViewsTarget();
    }
  }
}
