package com.elvitec.lookspot;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvitec.lookspot.lnservices.AccountWs;
import com.elvitec.lookspot.stubs.AccountService;

import org.robolectric.shadows.ShadowLooper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
     * A JPEG picture of a cassette in the reader: the dark frame of the cassette's window, with the
     * dark control line in it when the test is valid, and a red test line when positive.
     */
    public static byte[] cassettePicture(int width, int height, Rectangle window, boolean controlLine,
            boolean redLine) {
        BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.DARK_GRAY);
        graphics.setStroke(new BasicStroke(8));
        graphics.drawRect(window.x, window.y, window.width, window.height);
        if (controlLine) {
            graphics.fillRect(window.x + window.width * 2 / 3, window.y + 20, window.width / 10, window.height - 40);
        }
        if (redLine) {
            graphics.setColor(new Color(220, 20, 40));
            graphics.fillRect(window.x + window.width / 3, window.y + 20, window.width / 10, window.height - 40);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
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
