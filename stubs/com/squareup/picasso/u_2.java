/*
 * Stand-in for com.squareup.picasso.u_2, an obfuscated name of Picasso's Utils that the project's
 * copied RemoteViewsAction uses: o(Context, String) is the system service lookup, handed on to the
 * served Picasso's Utils.getService.
 */
package com.squareup.picasso;

import android.content.Context;

final class u_2 {

    private u_2() {
    }

    static Object o(Context context, String service) {
        return Utils.getService(context, service);
    }
}
