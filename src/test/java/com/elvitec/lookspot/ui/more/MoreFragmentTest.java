/*
 * Drives the More tab of MainActivity and the WhatIsActivity screen under Robolectric, checking
 * which screen or web page each row starts. The helper open clicks a row and pops the next
 * recorded start intent, so each click must be followed by its own check. Logout must come last,
 * because it finishes the main activity.
 */
package com.elvitec.lookspot.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elvitec.lookspot.MainActivity;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.SignInActivity;
import com.elvitec.lookspot.ui.feedback.FeedbackActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    /**
     * Returns the intent's short class name, which Android gives relative to the app package with
     * a leading dot. Intents without a component, such as web links, give their data string
     * instead. Because getNextStartedActivity removes the intent it returns, each call reads only
     * the start caused by its own click.
     */
    private static String open(MainActivity activity, int row) {
        activity.findViewById(row).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    @Test
    public void rowsOpenTheirScreensAndPagesAndLogoutReturnsToSignIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_more);
        // Runs the queued main-looper work so that the More fragment is in place before its rows
        // are looked up.
        ShadowLooper.idleMainLooper();

        assertEquals(".ui.more.WhatIsActivity", open(activity, R.id.lytWhatIs));
        assertEquals(".ui.more.MoreInformationActivity", open(activity, R.id.lytMoreInformation));
        assertEquals(".ui.more.ContactUsActivity", open(activity, R.id.lytContactUs));
        assertEquals(".ui.feedback.FeedbackActivity", open(activity, R.id.lytFeedback));
        assertEquals(".ui.more.TestReportSettingActivity", open(activity, R.id.lytTestReportSetting));
        assertEquals(".ChangePasswordActivity", open(activity, R.id.lytChangePassword));
        assertEquals(".DeleteAccountActivity", open(activity, R.id.lytDeleteAccount));
        assertEquals("https://vendor.example/faq", open(activity, R.id.lytFAQ));
        assertEquals("https://www.product.example/app/privacy-policy", open(activity, R.id.lytLegal));
        assertEquals(".SignInActivity", open(activity, R.id.lytLogout));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whatIsShowsTheVersionAndBackClosesIt() {
        WhatIsActivity activity = Robolectric.buildActivity(WhatIsActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.lblVersion)).getText().toString().endsWith(" Ver: 2.7"));
        activity.findViewById(R.id.lytBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
