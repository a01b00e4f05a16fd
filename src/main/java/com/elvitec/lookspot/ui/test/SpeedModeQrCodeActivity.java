/*
 * Shows the activity_speed_mode_qr_code layout and puts a new SpeedModeQrCodeFragment into its
 * container on each onCreate.
 */
package com.elvitec.lookspot.ui.test;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookspot.R;

public class SpeedModeQrCodeActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_mode_qr_code);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment the container already holds, such as one restored on
        // recreation, so only the new one remains.
        fragmentTransaction.replace(R.id.container, new SpeedModeQrCodeFragment());
        fragmentTransaction.commit();
    }
}
