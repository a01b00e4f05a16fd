/*
 * Robolectric tests of the sign-in screen: each one builds a fresh SignInActivity, types into its
 * two fields and clicks the button, then checks the shared Singleton, the next started activity or
 * the snackbar text.
 */
package com.elvitec.lookspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * Both fields are filled before the click so the handler reads these values, and the activity
     * is returned without waiting, so callers must wait for the outcome themselves.
     */
    private SignInActivity signIn(String userId, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtUserId)).setText(userId);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnSignIn).performClick();
        return activity;
    }

    @Test
    public void signInKeepsTheTokenAndOpensTheTabs() {
        String userId = TestSupport.signedInUser();
        // The token is cleared first, so the later length check shows that sign-in stored a new
        // token rather than the one signedInUser left.
        Singleton.getInstance().setPassToken(null);
        SignInActivity activity = signIn(userId, TestSupport.PASSWORD);
        TestSupport.waitFor(activity::isFinishing);

        assertEquals(userId, Singleton.getInstance().getUserId());
        assertEquals(36, Singleton.getInstance().getPassToken().length());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() {
        String userId = TestSupport.signedInUser();
        SignInActivity activity = signIn(userId, "wrong");
        TestSupport.waitFor(() -> TestSupport.snackbarText(activity) != null);
        assertEquals("The user ID or the password is wrong.", TestSupport.snackbarText(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only a single looper idle is run here, so the empty-field refusal is expected to appear
        // without the background wait that the wrong password needs.
        SignInActivity empty = signIn(userId, "");
        ShadowLooper.idleMainLooper();
        assertEquals(empty.getString(R.string.error_missing_sign_in), TestSupport.snackbarText(empty));
    }
}
