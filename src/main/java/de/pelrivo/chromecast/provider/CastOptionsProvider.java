/*
 * Supplies the Cast framework's options and chooses the receiver application that sessions connect
 * to.
 */
package de.pelrivo.chromecast.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import de.pelrivo.chromecast.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    @NonNull
    public CastOptions getCastOptions(@NonNull Context context) {

        // The default media receiver ID stays in use when the context is null or the resource is
        // empty.
        String applicationId = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;

        // A non-empty receiver_application_id resource replaces the default receiver's ID.
        if(context != null && StringUtils.isNotEmpty(context.getString(R.string.receiver_application_id))) {
            applicationId = context.getString(R.string.receiver_application_id);
        }

        return new CastOptions.Builder()
                .setReceiverApplicationId(applicationId)
                .build();
    }

    /**
     * Returns null, so no session providers are supplied beyond the Cast one.
     */
    @Override
    public List<SessionProvider> getAdditionalSessionProviders(@NonNull Context context) {
        return null;
    }
}
