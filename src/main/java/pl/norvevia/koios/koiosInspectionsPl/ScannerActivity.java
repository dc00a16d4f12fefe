/*
 * Drives the camera preview through a barcode reader one frame at a time. onCreate sets the
 * reader's hints from the intent extras. onResume opens and configures the camera, and the surface
 * callbacks supply the holder. startPreview needs both the camera and surfaceHolder, so it runs
 * from whichever of onResume or surfaceCreated comes second. onPreviewFrame decodes each frame; on
 * the first hit it releases the camera and finishes with the text. onPause and onDestroy both call
 * releaseCamera, which nulls the field, so a second call does nothing.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Reads a code from the camera preview and returns its text in SCAN_RESULT. SCAN_MODE
 * ONLY_QR_CODE_MODE limits it to QR codes; FROM_CONFIG (the dense configuration code) makes it try
 * harder. Every preview frame is decoded until one holds a code. Back, Cancel, a missing camera
 * permission or no back camera give RESULT_CANCELED.
 */
public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "KOIOS_SCANNER";

    /**
     * One reader is reused for every frame. decodeWithState keeps the hints given once in
     * onCreate, and reset after each attempt clears only the per-decode state.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Non-null only between a successful open in onResume and releaseCamera; the surface callbacks
     * and onPreviewFrame test it before use.
     */
    Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume starts the preview only when
     * it is already set.
     */
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // The login screen asks for the permission at start.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera cannot be opened without the permission, so the screen ends here before
            // any hints or surface callback are set up.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // With neither extra the map stays empty, and the reader tries every format it supports at
        // normal effort.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if ("ONLY_QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE"))) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        }
        // FROM_CONFIG defaults to false, so callers that omit it get the faster decode.
        if (getIntent().getBooleanExtra("FROM_CONFIG", false)) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        reader.setHints(hints);

        SurfaceView surfaceView = findViewById(R.id.surfaceViewScanner);
        surfaceView.getHolder().addCallback(this);

        findViewById(R.id.btnCancelScanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume still runs after finish() in onCreate; this stops it from opening a camera for
        // a screen that is already closing.
        if (isFinishing()) return;
        // The first back camera, as Camera.open() picks it; its info gives the mounting angle.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The search stops at the first opened camera, and info keeps that camera's data for the
        // orientation step.
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) continue;
            try {
                camera = Camera.open(i);
            } catch (RuntimeException e) {
                Log.e(TAG, "Camera.open: " + e.getMessage());
                // One failed open ends the search instead of trying a later back camera, and the
                // null check below then cancels the screen.
                break;
            }
        }
        if (camera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // The largest preview up to 1280 wide, so that dense codes keep their modules apart.
        Camera.Size best = parameters.getPreviewSize();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= 1280 && size.width * size.height > best.width * best.height) best = size;
        }
        parameters.setPreviewSize(best.width, best.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // When continuous-picture focus is not offered, the camera keeps its own focus mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // All changes are applied in one setParameters call after they are made on the copy.
        camera.setParameters(parameters);
        // Only the on-screen image is rotated; the bytes passed to onPreviewFrame keep the
        // sensor's orientation, which is why the decoder takes them unrotated.
        camera.setDisplayOrientation(displayOrientation(info));
        // The callback is registered before the preview starts, so the first frame is already
        // decoded.
        camera.setPreviewCallback(this);
        // If the surface is not ready yet, surfaceCreated starts the preview later.
        if (surfaceHolder != null) startPreview();
    }

    @Override
    protected void onPause() {
        // Releasing here frees the camera while the screen is hidden; onResume then opens it anew.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Covers finishing without a pause first; a camera already released by onPause is null
        // here, so nothing happens twice.
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame while the camera is
            // being stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            // On failure the preview simply stays off, and the user can still leave with Cancel or
            // Back.
            Log.e(TAG, "startPreview: " + e.getMessage());
        }
    }

    /** The back camera's mounting angle turned by the screen's rotation. */
    private int displayOrientation(Camera.CameraInfo info) {
        // Rotation 0 keeps degrees at 0, so the result is the mounting angle itself.
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // Adding 360 keeps the value non-negative before the modulo. For example, mounting 90 with
        // the screen at ROTATION_270 gives (90 - 270 + 360) % 360 = 180, and with ROTATION_90 it
        // gives 0.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Covers the case where onResume opened the camera before the surface existed.
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // Only the preview stops; the camera stays open until onPause releases it.
        if (camera != null) camera.stopPreview();
    }

    /** The frame is NV21: its first width * height bytes are the luminance plane. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Ignores a frame that arrives after releaseCamera.
        if (camera == null) return;
        // The size is read from the camera that delivered the frame, so it matches the data's
        // layout.
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The crop is the whole frame, and false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no code in this frame
        } finally {
            // Runs on both the miss and the hit, so the next frame starts from a clean reader.
            reader.reset();
        }
        // Releasing before finish stops further frames, so the result is set only once.
        releaseCamera();
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
        finish();
    }
}
