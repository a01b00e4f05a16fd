/*
 * Sign-in is awaited by polling: every 20 ms the main looper is idled and checked for a newly
 * started activity, at most 500 times, about ten seconds; if none starts, the launcher is shown
 * again as the second screen.
 */
package com.elvitec.lookspot.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvitec.lookspot.R;
import com.elvitec.lookspot.lnservices.AccountWs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's launcher: under Robolectric, the app's host here, it starts the account
 * web service stand-in and the manifest's launcher activity, prints the texts that the screen shows
 * and writes a screenshot of it to target/start.png. Run with `mvn -q test -Dtest=Start`.
 * With -Dstart.user=ID -Dstart.password=PW it also makes that account on the stand-in (signuplookspot),
 * signs in with it as a user would, and shows the next screen in target/start-2.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        AccountService.ensureStarted();
        Activity activity = show(launcher, intent, "target/start.png");

        String user = System.getProperty("start.user");
        if (user != null) {
            String password = System.getProperty("start.password", "");
            new AccountWs(null).signUpAuth(user, password, "", "");
            ((EditText) activity.findViewById(R.id.txtUserId)).setText(user);
            ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
            activity.findViewById(R.id.btnSignIn).performClick();
            Intent next = null;
            for (int i = 0; i < 500 && next == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) {
                show(launcher, intent, "target/start-2.png");
            } else {
                show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next, "target/start-2.png");
            }
        }
    }

    private static Activity show(Class<? extends Activity> screen, Intent intent, String png) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        return activity;
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            // An empty text prints its hint in brackets, so blank fields still show which field
            // they are.
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "[" + textView.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
