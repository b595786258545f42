package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

/**
 * Turns the sensor's angle into {@link Configuration#ORIENTATION_LANDSCAPE} or
 * {@link Configuration#ORIENTATION_PORTRAIT} and tells the listener when that changes.
 */
public class OrientationManager extends OrientationEventListener {

    /**
     * Degrees around 0/90/180/270 that count as that orientation; angles in between keep the
     * current one, so the orientation does not flip back and forth near 45 degrees.
     */
    private static final int TOLERANCE = 30;

    private static OrientationManager instance;

    private WeakReference<OrientationChangeListener> listener = new WeakReference<>(null);
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public interface OrientationChangeListener {
        void onOrientationChanged(int orientation);
    }

    private OrientationManager(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static OrientationManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Held weakly, so a finished activity is not kept. The new listener hears the next reading.
     */
    public void setOrientationChangedListener(OrientationChangeListener listener) {
        this.listener = new WeakReference<>(listener);
        orientation = Configuration.ORIENTATION_UNDEFINED;
    }

    @Override
    public void onOrientationChanged(int angle) {
        if (angle == ORIENTATION_UNKNOWN) {
            return;
        }
        int tmpOrientation;
        if (isNear(angle, 90) || isNear(angle, 270)) {
            tmpOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (isNear(angle, 0) || isNear(angle, 180) || isNear(angle, 360)) {
            tmpOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            return;
        }
        if (tmpOrientation != orientation) {
            orientation = tmpOrientation;
            OrientationChangeListener tmpListener = listener.get();
            if (tmpListener != null) {
                tmpListener.onOrientationChanged(orientation);
            }
        }
    }

    private static boolean isNear(int angle, int target) {
        return Math.abs(angle - target) <= TOLERANCE;
    }
}
