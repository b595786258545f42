/*
 * Stand-in for com.squareup.picasso.a, the obfuscated name of Picasso's action base class that the
 * project's copied TargetAction and RemoteViewsAction extend. It hands on to the served Picasso
 * 2.71828: it is Picasso's own Action, with Picasso's hooks mapped to the obfuscated names
 * (complete -> b, error -> c, cancel -> a, getTarget -> k) and the fields g (error resource id),
 * h (error drawable) and the static e (the context of the Picasso that made the latest action).
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

abstract class a extends Action<Object> {

    /** The Picasso instance's (application) context, set by every action created. */
    static volatile Context e;

    /** The error resource id, 0 when none. */
    final int g;

    /** The error drawable, null when none. */
    final Drawable h;

    a(Picasso picasso, Object target, Request request, int memoryPolicy, int networkPolicy,
            int errorResId, Drawable errorDrawable, String key, Object tag, boolean noFade) {
        super(picasso, target, request, memoryPolicy, networkPolicy, errorResId, errorDrawable, key,
                tag, noFade);
        this.g = errorResId;
        this.h = errorDrawable;
        if (picasso != null && picasso.context != null) {
            e = picasso.context;
        }
    }

    /** The bitmap was loaded. */
    abstract void b(Bitmap result, Picasso.LoadedFrom from);

    /** Loading failed. */
    abstract void c(Exception e);

    /** Cancels the action (Action's cancel). */
    void a() {
        super.cancel();
    }

    /** The target the image goes to: by default the target the action was created with. */
    Object k() {
        return super.getTarget();
    }

    @Override
    final void complete(Bitmap result, Picasso.LoadedFrom from) {
        b(result, from);
    }

    @Override
    final void error(Exception e) {
        c(e);
    }

    @Override
    final void cancel() {
        a();
    }

    @Override
    final Object getTarget() {
        return k();
    }
}
