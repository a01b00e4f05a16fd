package com.elvitec.lookspot;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvitec.lookspot.lnservices.AccountWs;
import com.elvitec.lookspot.stubs.AccountService;

import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Waiting for the app's worker threads, and accounts on the web service stand-in.
 */
public final class TestSupport {
    public static final String PASSWORD = "secret1";

    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the app's timers and threads run for a while.
     */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * A new account on the stand-in, signed in as the sign-in screen does it.
     */
    public static String signedInUser() {
        try {
            AccountService.ensureStarted();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        String userId = "user-" + UUID.randomUUID() + "@mail.example";
        AccountWs accountWs = new AccountWs(null);
        if (!accountWs.signUpAuth(userId, PASSWORD, "Ann", "Lee") || !accountWs.signInAuth(userId, PASSWORD)) {
            throw new AssertionError(accountWs.getDescription());
        }
        Singleton.getInstance().setUserId(userId);
        Singleton.getInstance().setPassToken(accountWs.getResult());
        return userId;
    }

    /**
     * The text of the snackbar that the activity shows, or null.
     */
    public static String snackbarText(Activity activity) {
        TextView text = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static TextView find(View view, int id) {
        if (view.getId() == id && view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
