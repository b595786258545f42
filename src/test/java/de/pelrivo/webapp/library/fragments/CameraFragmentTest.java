package de.pelrivo.webapp.library.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.FragmentActivity;

import de.pelrivo.webapp.library.R_2;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    @Before
    public void addCameras() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT));
    }

    private static CameraCharacteristics characteristics(int lensFacing) {
        CameraCharacteristics tmpChars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics tmpShadow = Shadow.extract(tmpChars);
        tmpShadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        tmpShadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        tmpShadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        tmpShadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        tmpShadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        tmpShadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        tmpShadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        tmpShadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder tmpMap = StreamConfigurationMapBuilder.newBuilder();
        for (Size tmpSize : new Size[] {new Size(640, 480), new Size(320, 240)}) {
            // Internal formats: BLOB (JPEG), YUV_420_888, IMPLEMENTATION_DEFINED (preview).
            tmpMap.addOutputSize(0x21, tmpSize).addOutputSize(0x23, tmpSize).addOutputSize(0x22, tmpSize);
        }
        tmpShadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, tmpMap.build());
        return tmpChars;
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field tmpField = CameraFragment.class.getDeclaredField(name);
        tmpField.setAccessible(true);
        return tmpField.get(owner);
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void touch(android.view.View view, int action, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100, 100, 0));
    }

    private static void pinch(View view, long time) {
        MotionEvent.PointerProperties[] tmpProps = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        tmpProps[1].id = 1;
        int[] tmpActions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < tmpActions.length; i++) {
            float tmpSpread = 50 + 40 * Math.max(0, i - 1);
            MotionEvent.PointerCoords[] tmpCoords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            tmpCoords[0].x = 200 - tmpSpread;
            tmpCoords[1].x = 200 + tmpSpread;
            tmpCoords[0].y = tmpCoords[1].y = 200;
            int tmpCount = i == 0 ? 1 : 2;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, tmpActions[i], tmpCount, tmpProps, tmpCoords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void previewBindsAndLensSwitchRebinds() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CameraFragment fragment = CameraFragment.getInstance("1:1");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idleUntil(() -> field(fragment, "camera") != null);
        ProcessCameraProvider provider = ProcessCameraProvider.getInstance(activity).get();
        Camera back = (Camera) field(fragment, "camera");
        assertTrue(provider.isBound((Preview) field(fragment, "preview")));
        assertEquals(CameraSelector.LENS_FACING_BACK, back.getCameraInfo().getLensFacing());

        // Tap focuses; a second tap within 500 ms zooms to half the max ratio.
        View preview = fragment.getView().findViewById(R_2.id.viewFinder);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            touch(preview, MotionEvent.ACTION_DOWN, now);
            touch(preview, MotionEvent.ACTION_UP, now);
        }
        idleUntil(() -> back.getCameraInfo().getZoomState().getValue().getZoomRatio() > 1f);
        assertEquals(back.getCameraInfo().getZoomState().getValue().getMaxZoomRatio() / 2,
                back.getCameraInfo().getZoomState().getValue().getZoomRatio(), 0.01f);

        // A pinch scales the current ratio by the spread of the fingers.
        pinch(preview, now + 1000);
        idleUntil(() -> back.getCameraInfo().getZoomState().getValue().getZoomRatio() > 4.1f);
        assertTrue(back.getCameraInfo().getZoomState().getValue().getZoomRatio() > 4.1f);

        Preview oldPreview = (Preview) field(fragment, "preview");
        fragment.getView().findViewById(R_2.id.camera_switch_button).performClick();
        idleUntil(() -> field(fragment, "camera") != back);
        Camera front = (Camera) field(fragment, "camera");
        assertEquals(CameraSelector.LENS_FACING_FRONT, front.getCameraInfo().getLensFacing());
        assertTrue(provider.isBound((Preview) field(fragment, "preview")));
        assertFalse(provider.isBound(oldPreview));

    }
}
