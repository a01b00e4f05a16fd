/*
 * Robolectric tests of CalibrateCameraActivity with native graphics, so frame detection runs on a
 * real decoded JPEG. The first test checks the crop rectangle that Calibrate finds, confirms it,
 * and shows that a new MainActivity restores it after the Singleton is cleared. The second covers
 * a denied camera permission and a camera with no picture.
 */
package com.elvitec.lookspot.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;

import android.graphics.Rect;
import android.widget.CheckBox;

import com.elvitec.lookspot.MainActivity;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.TestSupport;
import com.elvitec.lookspot.stubs.Phone;
import com.elvitec.lookspot.stubs.PhoneCamera;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Rectangle;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrateCameraTest {

    /**
     * Detected edges may be up to 16 pixels from the drawn ones in either direction, since the
     * border is drawn with an 8-pixel stroke.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 16);
    }

    @Test
    public void calibrateFindsTheFrameAndConfirmKeepsItAcrossARestart() throws Exception {
        Phone.setUp();
        Singleton.getInstance().setCameraCalibrated(false);
        Singleton.getInstance().setCropRect(null);
        // Frame at x 200, y 400, 800 wide and 800 high, so the expected rectangle is left 200, top
        // 400, right 1000 and bottom 1200; only the border is drawn, with no lines.
        PhoneCamera.setPicture(TestSupport.cassettePicture(1200, 1600, new Rectangle(200, 400, 800, 800), false, false));
        CalibrateCameraActivity activity = Robolectric.buildActivity(CalibrateCameraActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btnCalibrate).performClick();
        TestSupport.waitFor(() -> Singleton.getInstance().isCameraCalibrated());
        Rect found = Singleton.getInstance().getCropRect();
        assertNear(200, found.left);
        assertNear(400, found.top);
        assertNear(1000, found.right);
        assertNear(1200, found.bottom);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CalibrateCameraCVFragment"));

        // Confirm finishes the activity before the click returns, and the kept rectangle is
        // compared with the found one only within the tolerance.
        activity.findViewById(R.id.lblConfirm).performClick();
        assertTrue(activity.isFinishing());
        Rect confirmed = Singleton.getInstance().getCropRect();
        assertNear(found.left, confirmed.left);
        assertNear(found.bottom, confirmed.bottom);

        // Clearing both values before MainActivity starts proves that the equality below comes
        // from what Confirm kept, not from memory.
        Singleton.getInstance().setCameraCalibrated(false);
        Singleton.getInstance().setCropRect(null);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(confirmed, Singleton.getInstance().getCropRect());
        ((BottomNavigationView) restarted.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_test);
        ShadowLooper.idleMainLooper();
        // The Test tab ticks the calibration box from the restored state, while the
        // device-connected box stays clear.
        assertTrue(((CheckBox) restarted.findViewById(R.id.chkCameraCalibrated)).isChecked());
        assertFalse(((CheckBox) restarted.findViewById(R.id.chkDeviceConnected)).isChecked());
    }

    @Test
    public void withoutACameraOrAPictureCalibrateStopsItsProgressAndConfirmSavesNothing() throws Exception {
        Phone.setUp();
        Singleton.getInstance().setCameraCalibrated(false);
        // With CAMERA denied, Calibrate still creates a ProgressDialog but has dismissed it by the
        // time the click returns, and Confirm does not finish because nothing was calibrated.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CalibrateCameraActivity noCamera = Robolectric.buildActivity(CalibrateCameraActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        noCamera.findViewById(R.id.btnCalibrate).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        noCamera.findViewById(R.id.lblConfirm).performClick();
        assertFalse(noCamera.isFinishing());

        Phone.setUp();
        // With a null picture, the progress dialog shows, closes after the background work ends,
        // and leaves the camera uncalibrated.
        PhoneCamera.setPicture(null);
        CalibrateCameraActivity noPicture = Robolectric.buildActivity(CalibrateCameraActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        noPicture.findViewById(R.id.btnCalibrate).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.waitFor(() -> !progress.isShowing());
        assertFalse(Singleton.getInstance().isCameraCalibrated());
    }
}
