/*
 * Robolectric tests of the More tab's account screens. Each test makes a signed-in account with
 * TestSupport, drives the screen by typing into its EditTexts and clicking, then waits for the
 * screen to finish or for the snackbar text. It confirms the outcome through AccountWs where it
 * can. Two tests destroy a screen while its send is running and idle for a second so late
 * callbacks still run.
 */
package com.elvitec.lookspot.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elvitec.lookspot.ChangePasswordActivity;
import com.elvitec.lookspot.DeleteAccountActivity;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.SignInActivity;
import com.elvitec.lookspot.TestSupport;
import com.elvitec.lookspot.lnservices.AccountWs;
import com.elvitec.lookspot.ui.feedback.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The More tab's screens that go through the account web service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The cast is unchecked, so id must name an EditText in the activity's layout.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void reportEmailsAreLoadedWhenTheScreenOpensAndSavedWithAdd() {
        TestSupport.signedInUser();
        // E-mails are set on the service and email1 is cleared locally, so the text that appears
        // in the field must come from the load the screen starts when it opens.
        new AccountWs(Singleton.getInstance().getPassToken()).setReportEmailsAuth("lab@mail.example", "");
        Singleton.getInstance().setEmail1(null);
        TestReportSettingActivity activity = Robolectric.buildActivity(TestReportSettingActivity.class).setup().get();
        EditText email1 = activity.findViewById(R.id.txtEmail1);
        TestSupport.waitFor(() -> email1.getText().length() > 0);
        assertEquals("lab@mail.example", email1.getText().toString());

        type(activity, R.id.txtEmail2, "doctor@mail.example");
        activity.findViewById(R.id.btnAdd).performClick();
        // Add finishes the screen after saving, and email2 is checked in the Singleton after
        // getReportEmailsAuth, so that call refreshes the Singleton.
        TestSupport.waitFor(activity::isFinishing);
        new AccountWs(Singleton.getInstance().getPassToken()).getReportEmailsAuth();
        assertEquals("doctor@mail.example", Singleton.getInstance().getEmail2());

        // With the token replaced, the load is refused: a snackbar appears and the progress dialog
        // has already been dismissed.
        Singleton.getInstance().setPassToken("stale-token");
        TestReportSettingActivity refused = Robolectric.buildActivity(TestReportSettingActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.snackbarText(refused) != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void feedbackIsSentAndClosesTheScreen() {
        TestSupport.signedInUser();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        type(activity, R.id.txtFeedback, "Easy to use");
        activity.findViewById(R.id.btnSend).performClick();
        TestSupport.waitFor(activity::isFinishing);

        // The screen is destroyed right after Send, so the reply to the send arrives after
        // destroy, and the test passes only if that causes no crash.
        ActivityController<FeedbackActivity> left = Robolectric.buildActivity(FeedbackActivity.class).setup();
        type(left.get(), R.id.txtFeedback, "Sent as I left");
        left.get().findViewById(R.id.btnSend).performClick();
        left.pause().stop().destroy();
        TestSupport.idleFor(1000);
    }

    @Test
    public void changePasswordRefusesAWrongOrMissingPasswordThenChangesIt() {
        String userId = TestSupport.signedInUser();
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.txtOldPassword, "wrong");
        type(activity, R.id.txtNewPassword, "newer2");
        activity.findViewById(R.id.btnChangePassword).performClick();
        // The wrong current password is refused only after the service answers, so this waits; the
        // empty new password below is refused after a single looper idle.
        TestSupport.waitFor(() -> "The current password is wrong.".equals(TestSupport.snackbarText(activity)));
        type(activity, R.id.txtNewPassword, "");
        activity.findViewById(R.id.btnChangePassword).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.error_missing_password), TestSupport.snackbarText(activity));

        type(activity, R.id.txtOldPassword, TestSupport.PASSWORD);
        type(activity, R.id.txtNewPassword, "newer2");
        activity.findViewById(R.id.btnChangePassword).performClick();
        TestSupport.waitFor(activity::isFinishing);
        // Signing in with the new password shows that the change reached the account.
        assertTrue(new AccountWs(null).signInAuth(userId, "newer2"));
    }

    @Test
    public void deleteAccountRefusesAWrongPasswordThenReturnsToSignIn() {
        String userId = TestSupport.signedInUser();
        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        type(activity, R.id.txtUserId, userId);
        type(activity, R.id.txtPassword, "wrong");
        activity.findViewById(R.id.btnDeleteAccount).performClick();
        TestSupport.waitFor(() -> "The user ID or the password is wrong.".equals(TestSupport.snackbarText(activity)));

        type(activity, R.id.txtPassword, TestSupport.PASSWORD);
        activity.findViewById(R.id.btnDeleteAccount).performClick();
        // A successful delete finishes the screen and starts SignInActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen stays beneath it, and the old credentials
        // then fail to sign in.
        TestSupport.waitFor(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(new AccountWs(null).signInAuth(userId, TestSupport.PASSWORD));
    }
}
