/*
 * Checks that ScannerActivity, started for QR codes only, decodes a code from a camera preview
 * frame, finishes with RESULT_OK and the text under SCAN_RESULT, and releases its camera. Camera
 * permission and one back-facing camera are registered with Robolectric before the activity is
 * built.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The scanner decodes a QR code from a camera preview frame: badge login, configuration import
 * and point choice all rest on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    @Test
    public void qrCodeInPreviewFrameIsReturned() throws Exception {
        // Set before the activity is built, since setup() runs its create, start and resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class,
                new Intent().putExtra("SCAN_MODE", "ONLY_QR_CODE_MODE")).setup().get();
        // The camera is kept before the frame is shown, so the release can be checked on this same
        // instance afterwards.
        Camera camera = activity.camera;
        AppRule.showQrCode(activity, "04A1B2C3D4");

        // The result is read from the shadow, which records what the activity set before
        // finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("04A1B2C3D4", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertTrue(shadowOf(camera).isReleased());
    }
}
