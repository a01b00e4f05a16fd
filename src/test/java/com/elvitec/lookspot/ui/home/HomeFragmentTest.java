/*
 * Robolectric tests of the Home tab's location form in MainActivity. Next with every field filled
 * saves the values and switches the bottom navigation to the Test tab, while a field holding only
 * a space keeps the user on Home with a dialog.
 */
package com.elvitec.lookspot.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.elvitec.lookspot.MainActivity;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.persistence.DBAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void nextSavesTheLocationAndOpensTheTestTabAndTheValuesComeBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.txtWholePlace)).setText("Clinic 4");
        ((EditText) activity.findViewById(R.id.txtCity)).setText("Lyon");
        ((EditText) activity.findViewById(R.id.txtTestingProviderSite)).setText("North hall");
        // One looper idle is enough for the tab switch, so Next does its work on the main thread.
        activity.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(R.id.navigation_test, nav.getSelectedItemId());
        // The saved value is read straight from the app's database by its config name, apart from
        // any view.
        DBAdapter db = new DBAdapter(activity);
        db.open();
        assertEquals("Lyon", db.getAssetConfigByName("City"));
        db.close();
        // The first activity is torn down, so the reopened one must load the fields from storage
        // rather than from its own views.
        controller.pause().stop().destroy();

        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Clinic 4", ((EditText) reopened.findViewById(R.id.txtWholePlace)).getText().toString());
        assertEquals("North hall", ((EditText) reopened.findViewById(R.id.txtTestingProviderSite)).getText().toString());
    }

    @Test
    public void nextWithAMissingFieldShowsTheDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtWholePlace)).setText("Clinic 4");
        ((EditText) activity.findViewById(R.id.txtCity)).setText(" ");
        ((EditText) activity.findViewById(R.id.txtTestingProviderSite)).setText("North hall");
        activity.findViewById(R.id.btnNext).performClick();

        // This is a framework AlertDialog, which ShadowAlertDialog finds, and the selected tab
        // stays Home.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.hint_missing_location),
                ((ShadowAlertDialog) org.robolectric.Shadows.shadowOf(dialog)).getMessage().toString());
        assertEquals(R.id.navigation_home, ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId());
    }
}
