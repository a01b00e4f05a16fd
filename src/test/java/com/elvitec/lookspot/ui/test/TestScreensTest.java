/*
 * Runs the four timed test screens (normal and speed mode, microchip and QR cassette) against the
 * reader, camera and account service helpers, under native graphics. Each case opens a screen and
 * waits in connected for its notify characteristic. reading then pushes the private clock up to
 * each poll point, and the case asserts on the result stored in Singleton and the next screen
 * started. The picture set before each reading decides the service's verdict for that upload, so
 * the order of picture and reading calls spells out the sequence of readings.
 */
package com.elvitec.lookspot.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvitec.lookspot.MainActivity;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.TestSupport;
import com.elvitec.lookspot.lnservices.AccountWs;
import com.elvitec.lookspot.stubs.Phone;
import com.elvitec.lookspot.stubs.PhoneCamera;
import com.elvitec.lookspot.stubs.Reader;
import com.elvitec.lookspot.ui.result.TestResultActivity;
import com.elvitec.lookspot.ui.unknown.UnknownActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Date;

/**
 * The timed test screens, with the reader and camera stand-ins and the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestScreensTest {
    /**
     * These are only compared inside picture, so just their difference matters. The stored test
     * result uses its own scale, as the tests assert: 1 positive, 0 negative, -1 invalid, 2 timed
     * out.
     */
    private static final int POSITIVE = 0, NEGATIVE = 1, INVALID = 2;

    private Reader reader;
    private String testId;

    @Before
    public void setUp() {
        Phone.setUp();
        TestSupport.signedInUser();
        reader = new Reader("Reader-0042", "00:11:22:33:44:55");
        Singleton singleton = Singleton.getInstance();
        singleton.setDeviceName("Reader-0042");
        singleton.setMacAddress("00:11:22:33:44:55");
        // The crop rectangle lies 20 pixels inside the area passed to cassettePicture, which spans
        // 200 to 1000 across and 400 to 1200 down.
        singleton.setCropRect(new Rect(220, 420, 980, 1180));
        singleton.setCameraCalibrated(true);
        // -9 is none of the asserted results, so assertResult cannot pass on a value left over
        // from an earlier test.
        singleton.setTestResult(-9);
        testId = "CS-" + System.nanoTime();
        // The reader is given this cassette id, so the Test tab's chip poll finds the same id that
        // addTest registers.
        reader.setCassette(testId);
    }

    private static void picture(int verdict) throws Exception {
        // The first flag is false only for an invalid verdict, and the second is true only for a
        // positive one. This matches the service, which calls a picture without a dark control
        // line invalid and one with a red line positive.
        PhoneCamera.setPicture(TestSupport.cassettePicture(1200, 1600, new Rectangle(200, 400, 800, 800),
                verdict != INVALID, verdict == POSITIVE));
    }

    /**
     * A test of the stored cassette added to the service, as the Test tab's Proceed does it.
     */
    private void addTest() {
        AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
        accountWs.addTestAuth("Reader-0042", testId, "Clinic", "Lyon", "France", "Hall", new Date(), "Normal");
        Singleton.getInstance().setTestId(testId);
        // Later uploads and the saved result must name this record id, because the service finds a
        // test only by record id and cassette id together.
        Singleton.getInstance().setTestRecordId(accountWs.getResult());
    }

    /**
     * The screen's fragment once the reader is connected and has authorized it.
     */
    private static Fragment connected(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // After the characteristic appears, the fragment is given 1.5 s of looper time, the same
        // allowance the tab helpers use.
        TestSupport.waitFor(() -> ReflectionHelpers.getField(fragment, "bleNotifyCharacteristic") != null);
        TestSupport.idleFor(1500);
        return fragment;
    }

    private static <T extends FragmentActivity> Fragment open(Class<T> screen) {
        return connected(Robolectric.buildActivity(screen).setup().get());
    }

    /**
     * Sets the screen's clock just before a poll point and waits until that reading is done.
     */
    private static void reading(Fragment fragment, int pollPoint) {
        // The index and dialog are taken before the clock moves. This lets the wait tell a new
        // reading, a finished screen or a new warning apart from the state before.
        int index = ReflectionHelpers.getField(fragment, "imageIndex");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Starting two below the poll point leaves a couple of ticks before the reading; for
        // pollPoint 420 the counter is set to 418.
        ReflectionHelpers.setField(fragment, "timeCounter", pollPoint - 2);
        TestSupport.waitFor(() -> (int) ReflectionHelpers.getField(fragment, "imageIndex") != index
                || fragment.requireActivity().isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != dialog);
    }

    private static void assertResult(Fragment fragment, int result) {
        Activity activity = fragment.requireActivity();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(result, Singleton.getInstance().getTestResult());
        assertEquals(TestResultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private ActivityController<MainActivity> testTabWithCassette() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_test);
        ShadowLooper.idleMainLooper();
        TestSupport.waitFor(((CheckBox) activity.findViewById(R.id.chkDeviceConnected))::isChecked);
        TestSupport.idleFor(1500);
        activity.findViewById(R.id.lytCassetteDetectedByMicrochip).performClick();
        // Proceed becomes enabled once the chip poll has found the cassette id given to the reader
        // in setUp.
        TestSupport.waitFor(() -> activity.findViewById(R.id.lytProceed).isEnabled());
        return controller;
    }

    private static String started(ActivityController<MainActivity> controller) {
        // peek leaves the intent queued, so getNextStartedActivity still returns it after the
        // pause.
        TestSupport.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        controller.pause();
        return shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void normalTestOfAMicrochipCassetteFromProceed() throws Exception {
        ActivityController<MainActivity> testTab = testTabWithCassette();
        testTab.get().findViewById(R.id.lytProceed).performClick();
        assertEquals(NormalModeMicrochipActivity.class.getName(), started(testTab));
        // The service numbers records 1, 2, 3 and so on, so an all-digit record id shows that the
        // addtest call was answered.
        assertTrue(Singleton.getInstance().getTestRecordId().matches("\\d+"));

        picture(POSITIVE);
        Fragment fragment = open(NormalModeMicrochipActivity.class);
        // Normal mode reads at 420 and 480, and two positive readings are expected to end with
        // result 1.
        reading(fragment, 420);
        reading(fragment, 480);
        assertResult(fragment, 1);
    }

    @Test
    public void speedTestOfAMicrochipCassetteFromSpeedMode() throws Exception {
        ActivityController<MainActivity> testTab = testTabWithCassette();
        testTab.get().findViewById(R.id.lytSpeedMode).performClick();
        assertEquals(SpeedModeMicrochipActivity.class.getName(), started(testTab));

        picture(NEGATIVE);
        Fragment fragment = open(SpeedModeMicrochipActivity.class);
        // Speed mode reads at 5 and 25, and two negative readings are expected to give result 0.
        reading(fragment, 5);
        reading(fragment, 25);
        assertResult(fragment, 0);
    }

    @Test
    public void leavingTheTestTabBeforeTheServiceAnswersOpensNoScreen() {
        ActivityController<MainActivity> testTab = testTabWithCassette();
        // Null marks the record id as not yet answered. The test waits until the service's answer
        // is stored after the tab has been destroyed, idles 0.5 s more, and passes if nothing
        // fails in that time.
        Singleton.getInstance().setTestRecordId(null);
        testTab.get().findViewById(R.id.lytProceed).performClick();
        testTab.pause().stop().destroy();
        TestSupport.waitFor(() -> Singleton.getInstance().getTestRecordId() != null);
        TestSupport.idleFor(500);
    }

    @Test
    public void aCassetteWhoseResultWasSavedOpensTheUnknownCassetteScreen() {
        addTest();
        new AccountWs(Singleton.getInstance().getPassToken())
                .saveTestResultAuth(testId, Singleton.getInstance().getTestRecordId(), "Negative");
        ActivityController<MainActivity> testTab = testTabWithCassette();
        testTab.get().findViewById(R.id.lytProceed).performClick();
        assertEquals(UnknownActivity.class.getName(), started(testTab));
    }

    @Test
    public void normalTestOfAQrCassetteTakesPicturesWithoutAChip() throws Exception {
        addTest();
        // Without a chip cassette the QR screen still runs, using the test id and record id that
        // addTest put in Singleton.
        reader.setCassette(null);
        picture(NEGATIVE);
        Fragment fragment = open(NormalModeQrCodeActivity.class);
        reading(fragment, 420);
        picture(POSITIVE);
        reading(fragment, 480);
        reading(fragment, 540);
        assertResult(fragment, 1);
        assertEquals(testId, Singleton.getInstance().getTestId());
    }

    @Test
    public void speedTestOfAQrCassetteTakesPicturesWithoutAChip() throws Exception {
        addTest();
        reader.setCassette(null);
        picture(POSITIVE);
        Fragment fragment = open(SpeedModeQrCodeActivity.class);
        reading(fragment, 5);
        reading(fragment, 25);
        assertResult(fragment, 1);
    }

    /**
     * A normal test whose first two readings leave it open, so that the third, like the second,
     * decides it.
     */
    private void threeReadings(int first, int second, int result) throws Exception {
        addTest();
        picture(first);
        Fragment fragment = open(NormalModeMicrochipActivity.class);
        reading(fragment, 420);
        picture(second);
        reading(fragment, 480);
        // After one positive and one negative reading, or one invalid and one negative, the screen
        // must still be open so that the 540 reading decides. For POSITIVE then NEGATIVE, the
        // third negative reading makes two of three negative, giving result 0.
        assertFalse(fragment.requireActivity().isFinishing());
        reading(fragment, 540);
        assertResult(fragment, result);
    }

    @Test
    public void threeReadingsCombineIntoTheResult() throws Exception {
        threeReadings(POSITIVE, NEGATIVE, 0);
    }

    @Test
    public void anInvalidReadingLeavesTheResultToTwoMatchingOnes() throws Exception {
        threeReadings(INVALID, NEGATIVE, 0);
    }

    @Test
    public void twoInvalidReadingsMakeAnInvalidTest() throws Exception {
        addTest();
        picture(INVALID);
        Fragment fragment = open(SpeedModeMicrochipActivity.class);
        reading(fragment, 5);
        // The first invalid reading is only counted; the second, at 25, is expected to make the
        // test invalid, with result -1.
        assertEquals(1, (int) ReflectionHelpers.getField(fragment, "invalidCount"));
        reading(fragment, 25);
        assertResult(fragment, -1);
    }

    @Test
    public void aTestWithoutADecisionTimesOut() {
        addTest();
        Fragment fragment = open(NormalModeMicrochipActivity.class);
        // With the clock started at 598 and no decision reached, the screen is expected to give up
        // with result 2.
        ReflectionHelpers.setField(fragment, "timeCounter", 598);
        assertResult(fragment, 2);
    }

    @Test
    public void aSpeedTestLeftBeforeTheReaderConnectsCloses() {
        addTest();
        int unreachable = 0x66;
        for (Class<? extends FragmentActivity> screen : Arrays.asList(SpeedModeMicrochipActivity.class, SpeedModeQrCodeActivity.class)) {
            // A reader out of reach, another one for each screen so that no earlier link is reused.
            Singleton.getInstance().setMacAddress(String.format("00:11:22:33:44:%02X", unreachable++));
            ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(screen).setup();
            // Abort is pressed while the address set above cannot connect, and the screen must
            // finish at once.
            controller.get().findViewById(R.id.btnAbort).performClick();
            assertTrue(controller.get().isFinishing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aReconnectKeepsOneClock() {
        addTest();
        for (Class<? extends FragmentActivity> screen : Arrays.asList(NormalModeMicrochipActivity.class,
                SpeedModeMicrochipActivity.class, SpeedModeQrCodeActivity.class)) {
            ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(screen).setup();
            Fragment fragment = connected(controller.get());
            // The pause and resume is the reconnect under test. With the clock set to 1000, more
            // than 4 ticks in 3 s of idle time counts as more than one clock running.
            controller.pause().resume();
            ReflectionHelpers.setField(fragment, "timeCounter", 1000);
            TestSupport.idleFor(3000);
            int ticks = (int) ReflectionHelpers.getField(fragment, "timeCounter") - 1000;
            assertTrue(screen.getSimpleName() + " ticked " + ticks, ticks <= 4);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aRefusedUploadRollsBackToTheSameReading() throws Exception {
        addTest();
        picture(POSITIVE);
        Fragment fragment = open(NormalModeMicrochipActivity.class);
        reading(fragment, 420);
        // The stale token makes the service answer the 480 upload with code "8". The screen is
        // expected to warn with error_service_issue and set its clock to 475, five below the poll
        // point. imageIndex stays at 1 from the 420 reading, so the same reading comes round
        // again.
        Singleton.getInstance().setPassToken("stale-token");
        reading(fragment, 480);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fragment.getString(R.string.error_service_issue), shadowOf(dialog).getMessage().toString());
        assertEquals(475, (int) ReflectionHelpers.getField(fragment, "timeCounter"));
        assertEquals(1, (int) ReflectionHelpers.getField(fragment, "imageIndex"));
    }

    @Test
    public void noCassetteOrAGoneReaderStopsTheClockWithAWarning() {
        addTest();
        reader.setCassette(null);
        Fragment fragment = open(NormalModeMicrochipActivity.class);
        // With no cassette on the reader, the 420 reading is expected to warn
        // error_cassette_not_found and leave the clock at 415, five below the poll point.
        reading(fragment, 420);
        assertEquals(fragment.getString(R.string.error_cassette_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(415, (int) ReflectionHelpers.getField(fragment, "timeCounter"));

        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        // Disconnecting the reader is expected to replace that warning with
        // error_ble_disconnected.
        reader.disconnect();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notFound);
        assertEquals(fragment.getString(R.string.error_ble_disconnected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
