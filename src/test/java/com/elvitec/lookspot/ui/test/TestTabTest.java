/*
 * Checks the Test tab of MainActivity against the reader and phone helpers. It covers pairing
 * through BindSpotActivity, the chip poll showing a cassette id or opening UnknownActivity,
 * connecting once Bluetooth permissions are granted, and the message on a phone without Bluetooth.
 * setUp clears the stored device name and address, so openTestTab starts unpaired, while
 * pairedTestTab stores the reader's name and address first.
 */
package com.elvitec.lookspot.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitec.lookspot.MainActivity;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.TestSupport;
import com.elvitec.lookspot.stubs.Phone;
import com.elvitec.lookspot.stubs.Reader;
import com.elvitec.lookspot.ui.bind.BindSpotActivity;
import com.elvitec.lookspot.ui.unknown.UnknownActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TestTabTest {
    private Reader reader;
    /**
     * Kept so that a test can pause and resume the same MainActivity after another screen has run.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Phone.setUp();
        TestSupport.signedInUser();
        reader = new Reader("Reader-0042", "00:11:22:33:44:55");
        Singleton.getInstance().setDeviceName(null);
        Singleton.getInstance().setMacAddress(null);
    }

    private MainActivity openTestTab() {
        // setup runs create, start and resume. Selecting the test item and idling the main looper
        // then lets the tab's fragment appear before its views are looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_test);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * The Test tab connected to the paired reader, which has authorized the app.
     */
    private MainActivity pairedTestTab() {
        Singleton.getInstance().setDeviceName("Reader-0042");
        Singleton.getInstance().setMacAddress("00:11:22:33:44:55");
        MainActivity activity = openTestTab();
        TestSupport.waitFor(((CheckBox) activity.findViewById(R.id.chkDeviceConnected))::isChecked);
        // Gives the reader 1.5 s of looper time after the check box is ticked, the allowance used
        // before polling it.
        TestSupport.idleFor(1500);
        return activity;
    }

    @Test
    public void pairTheReaderFromTheDeviceRow() {
        MainActivity activity = openTestTab();
        activity.findViewById(R.id.lytDeviceConnected).performClick();
        assertEquals(BindSpotActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        BindSpotActivity bind = Robolectric.buildActivity(BindSpotActivity.class).setup().get();
        ListView devices = bind.findViewById(R.id.lstDevices);
        // Each list entry is the device name and its address, on two lines.
        assertEquals("Reader-0042\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        assertTrue(bind.isFinishing());
        assertEquals("00:11:22:33:44:55", Singleton.getInstance().getMacAddress());

        // Pausing and resuming the main activity is how it picks up the newly chosen address and
        // connects.
        controller.pause().resume();
        CheckBox connected = activity.findViewById(R.id.chkDeviceConnected);
        TestSupport.waitFor(connected::isChecked);
    }

    @Test
    public void pollShowsTheCassetteIdOrOpensTheUnknownCassetteScreen() {
        MainActivity activity = pairedTestTab();
        // "A1" is expected as the last frame the reader received once the paired tab has
        // connected.
        assertEquals("A1", new String(reader.lastFrame()));
        reader.setCassette("CS-1001");
        activity.findViewById(R.id.lytCassetteDetectedByMicrochip).performClick();
        TextView testId = activity.findViewById(R.id.txtTestId);
        TestSupport.waitFor(() -> "CS-1001".equals(testId.getText().toString()));
        assertTrue(activity.findViewById(R.id.lytProceed).isEnabled());
        assertTrue(activity.findViewById(R.id.lytSpeedMode).isEnabled());

        // With no cassette, the same click is expected to open UnknownActivity and disable Proceed
        // again.
        reader.setCassette(null);
        activity.findViewById(R.id.lytCassetteDetectedByMicrochip).performClick();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(UnknownActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.findViewById(R.id.lytProceed).isEnabled());
        UnknownActivity unknown = Robolectric.buildActivity(UnknownActivity.class).setup().get();
        unknown.findViewById(R.id.btnReturn).performClick();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void theReaderConnectsOnceTheBluetoothPermissionsAreGranted() {
        Application application = RuntimeEnvironment.getApplication();
        // Both Bluetooth permissions start denied, so opening the tab makes it ask for them. The
        // test grants them and hands the request back with one granted entry for each of the two
        // permissions.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Singleton.getInstance().setDeviceName("Reader-0042");
        Singleton.getInstance().setMacAddress("00:11:22:33:44:55");
        MainActivity activity = openTestTab();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(application).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(((CheckBox) activity.findViewById(R.id.chkDeviceConnected))::isChecked);
    }

    @Test
    public void aPhoneWithoutBluetoothSaysSo() {
        // With Bluetooth unsupported, the tab is expected to show error_initialize_ble in a
        // snackbar instead of connecting.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = openTestTab();
        TestSupport.waitFor(() -> TestSupport.snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.error_initialize_ble), TestSupport.snackbarText(activity));
    }
}
