/*
 * Shows a CameraX preview and lets the user take a photo, which is then handed to a crop step with
 * the requested aspect ratio. onViewCreated reads the views and arguments and selects the back
 * lens. startCamera then binds preview, capture and analysis use cases to this fragment's
 * lifecycle asynchronously, while the touch and click listeners are attached at once. Preview
 * touches drive tap-to-focus, double-tap zoom and pinch zoom through the shared camera and
 * cameraInfo fields, which stay null until binding completes. The switch button flips lensFacing
 * and rebinds by calling startCamera again.
 */
package de.pelrivo.webapp.library.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.CropImageUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraFragment extends Fragment implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Longest gap in milliseconds between two taps for setCameraDoubleTapZoom to treat them as a
     * double tap.
     */
    public static final int MAX_DURATION = 500;
    private static final String TAG = Fragment.class.getSimpleName();
    private ImageView takePhoto;
    private ImageView switchCamera;
    private PreviewView previewView;
    private ProcessCameraProvider cameraProvider;
    private CameraSelector cameraSelector;
    private Preview preview;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    private Context context;
    /**
     * Records which lens cameraSelector currently requires, so the switch button knows which way
     * to flip.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Single shared fragment handed out by getInstance; it lives on across calls, so every caller
     * receives the same object.
     */
    private static CameraFragment instance = null;
    /**
     * Passed unchanged to CropImageUtil after each capture; it is read from the "aspectRatio"
     * argument and stays null when no arguments were set.
     */
    private String aspectRatio;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Set by startCamera once binding succeeds and replaced on every rebind; it is null before
     * that, which the touch listener checks before focusing.
     */
    private Camera camera;
    private CameraInfo cameraInfo;

    /**
     * Wires the capture button to takeImage and the switch button to a lens toggle. Each toggle
     * rebuilds cameraSelector and calls startCamera, which unbinds everything and binds again with
     * the new lens.
     */
    private void enableButtonClick() {
        takePhoto.setOnClickListener(v -> takeImage());

        switchCamera.setOnClickListener(v -> {
            if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
                cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                        .build();
            } else {
                lensFacing = CameraSelector.LENS_FACING_BACK;
                cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
            }
            startCamera();
        });
    }

    /**
     * Creates the fragment on the first call and reuses it afterwards, replacing its arguments
     * each time, so the latest aspect ratio wins. For example, getInstance("1:1") followed by
     * getInstance("16:9") returns the same object, now holding "16:9", which onViewCreated reads.
     */
    public static CameraFragment getInstance(String aspectRatio) {
        if (instance == null) {
            instance = new CameraFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("aspectRatio", aspectRatio);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Tap count and first-tap time, shared across calls of setCameraDoubleTapZoom; the count goes
     * back to 0 after a recognised double tap.
     */
    int clickCount = 0;
    long startTime;

    /**
     * Counts taps, and when a second tap lands within MAX_DURATION of the first, toggles the zoom
     * between half the camera's maximum ratio and 1. For example, taps at 0 ms and 300 ms on a
     * camera with a maximum of 8 set the ratio to 4, and the next double tap returns it to 1. A
     * second tap after 700 ms zooms nothing and becomes the new first tap instead.
     */
    private void setCameraDoubleTapZoom(AtomicBoolean zoom) {
        clickCount++;
        if (clickCount == 1) {
            startTime = System.currentTimeMillis();
        } else if (clickCount == 2) {
            long duration = System.currentTimeMillis() - startTime;

            if (duration <= MAX_DURATION) {
                //camera zoom in,out
                if (cameraInfo.getZoomState().getValue() != null){
                    if (!zoom.get()) {
                        camera.getCameraControl().setZoomRatio(cameraInfo.getZoomState().getValue().getMaxZoomRatio() / 2);
                        zoom.set(true);
                    } else {
                        camera.getCameraControl().setZoomRatio(1);
                        zoom.set(false);
                    }
                }
                // Resetting the count makes a third quick tap start a new pair instead of pairing
                // with this one.
                clickCount = 0;
            } else {
                clickCount = 1;
                startTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Sends every preview touch to the pinch detector first, then treats each finger lift as a tap
     * that focuses at the touched point and feeds the double-tap counter. Returning true on
     * ACTION_DOWN is what makes the view deliver the later ACTION_UP to this listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setFocusEnable() {
        // Holds the zoomed-in state across taps; the lambda cannot reassign a captured local, so
        // the AtomicBoolean serves as a mutable holder.
        AtomicBoolean zoom = new AtomicBoolean(false);

        previewView.setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP && camera != null) {
                // Maps view-pixel coordinates to a metering point using the preview's current
                // size, so the focus point matches where the user touched.
                SurfaceOrientedMeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(
                        previewView.getWidth(), previewView.getHeight());
                MeteringPoint point = factory.createPoint(event.getX(), event.getY());
                FocusMeteringAction action = new FocusMeteringAction.Builder(point,
                        FocusMeteringAction.FLAG_AF)
                        .build();
                camera.getCameraControl().startFocusAndMetering(action);
                setCameraDoubleTapZoom(zoom);
                return true;
            }
            return false;
        });
    }

    /**
     * Obtains the process camera provider and, once it is ready on the main thread, builds fresh
     * capture, analysis and preview use cases, unbinds all earlier ones and binds the new set with
     * the current cameraSelector. Any failure, such as a lens the device lacks, is printed and
     * leaves camera and cameraInfo unchanged.
     */
    private void startCamera() {

        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(context);

        cameraProviderFuture.addListener(() -> {
            try {
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .build();
                imageAnalysis = new ImageAnalysis.Builder().build();
                cameraProvider = cameraProviderFuture.get();

                preview = new Preview.Builder().build();
                // Unbinding first lets the rebind after a lens switch replace the old use cases
                // instead of adding to them.
                cameraProvider.unbindAll();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                camera = cameraProvider.bindToLifecycle(this, cameraSelector,
                        preview
                        , imageCapture
                        , imageAnalysis);
                cameraInfo = camera.getCameraInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Saves a maximum-quality JPEG named from the current milliseconds plus "_copy.jpg" in the
     * app's external Pictures folder. On success it passes the file URI, the host activity and
     * aspectRatio to CropImageUtil; errors are only logged. The method relies on imageCapture
     * having been built by startCamera.
     */
    private void takeImage() {
        File imageFile = new File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                (System.currentTimeMillis() + "") + "_copy.jpg"
        );

        ImageCapture.OutputFileOptions outputFileOptions =
                new ImageCapture.OutputFileOptions.Builder(imageFile).build();
        imageCapture.takePicture(
                outputFileOptions,
                ContextCompat.getMainExecutor(context),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        // The callback runs on the main executor, so getActivity is called on the
                        // UI thread.
                        Uri uri = Uri.fromFile(imageFile);
                        CropImageUtil.cropImageForCamera(uri, getActivity(), aspectRatio);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        Log.e(TAG, "onError: " + exception);
                    }
                }
        );
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Cached for startCamera and takeImage, which need it for the provider, the executors and
        // the output folder.
        context = getContext();
        // This fragment acts as its own scale listener, so a pinch arrives in onScale below.
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        return inflater.inflate(R.layout.camera_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        previewView = view.findViewById(R.id.viewFinder);
        takePhoto = view.findViewById(R.id.camera_capture_button);
        switchCamera = view.findViewById(R.id.camera_switch_button);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            aspectRatio = bundle.getString("aspectRatio");
        }
        // Every new view starts on the back lens, even if the front lens was chosen before the
        // view was recreated.
        lensFacing = CameraSelector.LENS_FACING_BACK;
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        // Binding finishes asynchronously. The touch and click listeners below are attached right
        // away; touches before the camera is bound are ignored.
        startCamera();
        setFocusEnable();
        enableButtonClick();
    }

    /**
     * Multiplies the current zoom ratio by the pinch's scale factor since the last event; for
     * example, a ratio of 2.0 and a factor of 1.1 request 2.2. Returns false while no camera is
     * bound or no zoom state is available yet.
     */
    @Override
    public boolean onScale(@NonNull ScaleGestureDetector detector) {
        if (cameraInfo != null && cameraInfo.getZoomState().getValue() != null) {
            float currentZoomRatio = cameraInfo.getZoomState().getValue().getZoomRatio();
            float scale = currentZoomRatio * detector.getScaleFactor();
            camera.getCameraControl().setZoomRatio(scale);
            return true;
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
        // Returning true lets the detector go on to report onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(@NonNull ScaleGestureDetector detector) {

    }
}
