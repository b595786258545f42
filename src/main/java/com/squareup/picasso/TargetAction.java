package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

final class TargetAction extends a {

  TargetAction(Picasso picasso, Target target, Request data, int memoryPolicy, int networkPolicy, Drawable errorDrawable, String key, Object tag, int errorResId) {
    super(picasso, target, data, memoryPolicy, networkPolicy, errorResId, errorDrawable, key, tag, false);
  }

  @Override void b(Bitmap result, Picasso.LoadedFrom from) {
    // A null result is rejected before any target is called.
    if (result == null) {
      throw new AssertionError(
          String.format("Attempted to complete action with no result!\n%s", this));
    }

    Target target = (Target) k();
    if (target != null) {
      target.onBitmapLoaded(result, from);
      // The check runs after the callback, so it catches a target that recycled the bitmap it was
      // handed.
      if (result.isRecycled()) {
        throw new IllegalStateException("Target callback must not recycle bitmap!");
      }
    }
  }

  @Override void c(Exception e) {
    Target target = (Target) k();
    if (target != null) {
      // A nonzero g takes precedence over h.
      if (g != 0) {
        target.onBitmapFailed(e, a.e.getResources().getDrawable(g));
      } else {
        target.onBitmapFailed(e, h);
      }
    }
  }
}
