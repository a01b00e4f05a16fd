/*
 * Sets up the main screen. It first copies the saved camera calibration from the local settings
 * table into the Singleton, then asks for the camera permission if it is missing. Next it wires
 * the bottom navigation so that each tab selection swaps a new fragment into R.id.container. Home
 * is shown on first launch; after a recreation the fragment manager keeps the fragment that was
 * showing.
 */
package com.elvitec.lookspot;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elvitec.lookspot.persistence.DBAdapter;
import com.elvitec.lookspot.ui.history.HistoryFragment;
import com.elvitec.lookspot.ui.home.HomeFragment;
import com.elvitec.lookspot.ui.more.MoreFragment;
import com.elvitec.lookspot.ui.test.TestFragment;

import java.util.Scanner;

/**
 * The Home, Test, History and More tabs behind the bottom navigation.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Read back the camera calibration saved by the calibration screen
        DBAdapter db = new DBAdapter(this);
        db.open();
        // Only the stored text "1" counts as a valid calibration; an unset name reads as "" and
        // skips the whole block, leaving the Singleton's defaults.
        if (db.getAssetConfigByName("IsValidCropRect").equals("1")) {
            Singleton singleton = Singleton.getInstance();
            singleton.setValidCropRect(true);
            // The ratios were written with the locale's "%f", so they are read in the same locale
            singleton.setXRatio(new Scanner(db.getAssetConfigByName("XRatio")).nextFloat());
            singleton.setYRatio(new Scanner(db.getAssetConfigByName("YRatio")).nextFloat());
            // When the flag is "1", all four crop edges must be stored as integers, since an unset
            // edge reads as "" and Integer.parseInt throws on it.
            singleton.setCropRect(new Rect(Integer.parseInt(db.getAssetConfigByName("CropLeft")),
                    Integer.parseInt(db.getAssetConfigByName("CropTop")),
                    Integer.parseInt(db.getAssetConfigByName("CropRight")),
                    Integer.parseInt(db.getAssetConfigByName("CropBottom"))));
            singleton.setCameraCalibrated(true);
        }
        db.close();

        // The camera screens check this permission but do not ask for it
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request code 1 identifies this permission request in the activity's result
            // callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }

        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment;
                int id = item.getItemId();
                // Each selection builds a fresh fragment, so a tab's state is not kept across
                // switches; any item other than Test, History or More, including Home, shows
                // HomeFragment.
                if (id == R.id.navigation_test) {
                    fragment = new TestFragment();
                } else if (id == R.id.navigation_history) {
                    fragment = new HistoryFragment();
                } else if (id == R.id.navigation_more) {
                    fragment = new MoreFragment();
                } else {
                    fragment = new HomeFragment();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                return true;
            }
        });
        // On recreation the fragment manager restores the earlier fragment, so adding Home again
        // would replace the tab the user was on.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment()).commit();
        }
    }
}
