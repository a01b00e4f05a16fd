/*
 * Checks TestResultActivity against the account service used by the test helpers. One case shows a
 * positive result, saves it and watches the reader frames written on return; the other has the
 * save refused through a stale pass token. setUp registers a fresh cassette with the service and
 * fills Singleton with its id, record id, time and result before each screen is built.
 */
package com.elvitec.lookspot.ui.result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvitec.lookspot.MainActivity;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.TestSupport;
import com.elvitec.lookspot.lnservices.AccountWs;
import com.elvitec.lookspot.stubs.Phone;
import com.elvitec.lookspot.stubs.Reader;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestResultActivityTest {
    private String testId;

    @Before
    public void setUp() {
        Phone.setUp();
        TestSupport.signedInUser();
        // The nanosecond suffix makes each cassette id new. The service keeps, for as long as its
        // JVM runs, the ids that have a saved result, and it answers addtest for such an id with
        // code "3".
        testId = "CS-" + System.nanoTime();
        AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
        accountWs.addTestAuth("Reader-0042", testId, "Clinic", "Lyon", "France", "Hall", new Date(), "Normal");
        Singleton.getInstance().setTestId(testId);
        // getResult holds the testRecordId that the service returned for the new test.
        Singleton.getInstance().setTestRecordId(accountWs.getResult());
        Singleton.getInstance().setTestTime(new Date());
        // A result of 1 is what the first test expects to be shown as hint_positive and saved as
        // "Positive".
        Singleton.getInstance().setTestResult(1);
    }

    @Test
    public void theResultIsShownSavedAndReturnSterilizesTheReader() {
        new Reader("Reader-0042", "00:11:22:33:44:55");
        Singleton.getInstance().setDeviceName("Reader-0042");
        Singleton.getInstance().setMacAddress("00:11:22:33:44:55");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_test);
        ShadowLooper.idleMainLooper();
        // Waits for the Test tab to report the reader connected before the result screen opens.
        // The main activity is kept so that its test id can be read after return.
        TestSupport.waitFor(((CheckBox) main.findViewById(R.id.chkDeviceConnected))::isChecked);

        TestResultActivity activity = Robolectric.buildActivity(TestResultActivity.class).setup().get();
        assertEquals(activity.getString(R.string.hint_positive), ((TextView) activity.findViewById(R.id.txtTestResult)).getText().toString());
        assertEquals(testId, ((TextView) activity.findViewById(R.id.txtTestId)).getText().toString());
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment's private mediaPlayer is read by reflection; it is expected to be playing
        // as soon as the screen is set up.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(fragment, "mediaPlayer")).isPlaying());
        TestSupport.waitFor(() -> ReflectionHelpers.getField(fragment, "isSavedResult"));
        assertEquals("Positive", new AccountWs(Singleton.getInstance().getPassToken()).getTestResultsAuth().get(0).getResult());

        activity.findViewById(R.id.btnReturn).performClick();
        assertTrue(activity.isFinishing());
        ShadowLooper.idleMainLooper();
        // The test expects the frame "U1" right after return, and "U0" after a further 10.5 s of
        // idle looper time. It also expects the Test tab's id reset to eight zeros.
        assertArrayEquals("U1".getBytes(), lastFrame());
        TestSupport.idleFor(10500);
        assertArrayEquals("U0".getBytes(), lastFrame());
        assertEquals("00000000", ((TextView) main.findViewById(R.id.txtTestId)).getText().toString());
    }

    /**
     * Returns the bytes last written on the newest GATT connection to the reader's address, that
     * is, the one opened most recently.
     */
    private static byte[] lastFrame() {
        BluetoothDevice device = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        List<android.bluetooth.BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
    }

    @Test
    public void aRefusedSaveShowsAWarningAndReturnRetries() {
        // Result -1 is expected to show hint_invalid. With the stale token the service answers
        // code "8" with result "failure", and that text is what the warning is expected to show.
        Singleton.getInstance().setTestResult(-1);
        Singleton.getInstance().setPassToken("stale-token");
        TestResultActivity activity = Robolectric.buildActivity(TestResultActivity.class).setup().get();
        assertEquals(activity.getString(R.string.hint_invalid), ((TextView) activity.findViewById(R.id.txtTestResult)).getText().toString());
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("failure", shadowOf(warning).getMessage().toString());

        activity.findViewById(R.id.btnReturn).performClick();
        // After a refused save, Return does not close the screen. The wait below passes only once
        // a new dialog replaces the first warning, which shows that the save was tried again.
        assertFalse(activity.isFinishing());
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != warning);
    }
}
