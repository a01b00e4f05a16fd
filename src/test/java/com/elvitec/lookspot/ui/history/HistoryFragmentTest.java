/*
 * Robolectric tests of the History tab in MainActivity. Records are created on the account through
 * AccountWs before the tab is opened, and the tab is reached through its bottom-navigation item.
 * Each check then waits for the fragment's background fetch or send to reach the list, the
 * snackbar or a dialog.
 */
package com.elvitec.lookspot.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.elvitec.lookspot.MainActivity;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.TestSupport;
import com.elvitec.lookspot.lnservices.AccountWs;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * The ID returned by addTestAuth is passed to saveTestResultAuth, so the two calls must run in
     * this order on one AccountWs. Neither return value is checked.
     */
    private static void savedTest(AccountWs accountWs, String testId, long time, String result) {
        accountWs.addTestAuth("Reader-7", testId, "Clinic", "Lyon", "France", "Hall", new Date(time), "Normal");
        accountWs.saveTestResultAuth(testId, accountWs.getResult(), result);
    }

    /**
     * setup brings the activity to resumed, and one idle after selecting the item lets the tab's
     * fragment transaction run before the caller looks up views.
     */
    private static ActivityController<MainActivity> openHistory() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_history);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void historyListsTheAccountsTestsNewestFirst() {
        TestSupport.signedInUser();
        AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
        // nanoTime suffixes keep test IDs distinct between runs, and the two times set which
        // record counts as newest.
        savedTest(accountWs, "H-OLD-" + System.nanoTime(), 1000000, "Negative");
        String newest = "H-NEW-" + System.nanoTime();
        savedTest(accountWs, newest, 9000000, "Positive");

        MainActivity activity = openHistory().get();
        ListView list = activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // The account from signedInUser is new, so exactly these two records are listed.
        assertEquals(2, list.getAdapter().getCount());
        TextView firstId = list.getAdapter().getView(0, null, list).findViewById(R.id.txtTestId);
        assertEquals(newest, firstId.getText().toString());

        // Clicking a row stores that record in the activity-scoped HistoryModel.
        shadowOf(list).performItemClick(0);
        assertEquals(newest, new ViewModelProvider(activity).get(HistoryModel.class).getHistory().getTestId());
    }

    @Test
    public void aFailedFetchShowsItsDescription() {
        TestSupport.signedInUser();
        // The account is signed in, but the Singleton now holds a different token, so the fetch is
        // refused and its description reaches the snackbar.
        Singleton.getInstance().setPassToken("stale-token");
        MainActivity activity = openHistory().get();
        TestSupport.waitFor(() -> TestSupport.snackbarText(activity) != null);
        assertEquals("The pass token is not valid. Please sign in again.", TestSupport.snackbarText(activity));
    }

    @Test
    public void sendReportIsRefusedWithoutReportEmailsAndConfirmedWithThem() {
        TestSupport.signedInUser();
        MainActivity activity = openHistory().get();
        activity.findViewById(R.id.btnSendReport).performClick();
        // Without a report e-mail, the refusal text is shown with " - failure" appended.
        TestSupport.waitFor(() -> "No report e-mail is set. - failure".equals(TestSupport.snackbarText(activity)));

        new AccountWs(Singleton.getInstance().getPassToken()).setReportEmailsAuth("lab@mail.example", "");
        activity.findViewById(R.id.btnSendReport).performClick();
        // Once e-mails are set, success shows an AppCompat AlertDialog with the report-email hint
        // instead of a snackbar.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.hint_report_email),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // This screen is destroyed while its send is running, and idling for a second lets the
        // reply arrive after destroy; the test passes only if nothing throws.
        ActivityController<MainActivity> left = openHistory();
        left.get().findViewById(R.id.btnSendReport).performClick();
        left.pause().stop().destroy();
        TestSupport.idleFor(1000);
    }
}
