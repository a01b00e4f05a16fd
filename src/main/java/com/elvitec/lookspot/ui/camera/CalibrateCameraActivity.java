/*
 * A screen whose only job is to show a new CalibrateCameraCVFragment inside its layout.
 */
package com.elvitec.lookspot.ui.camera;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvitec.lookspot.R;

/**
 * Hosts CalibrateCameraCVFragment in R.id.container.
 */
public class CalibrateCameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate_camera);

        // Runs on every creation, so after a recreation the restored fragment is replaced by a
        // fresh one.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new CalibrateCameraCVFragment()).commit();
    }
}
