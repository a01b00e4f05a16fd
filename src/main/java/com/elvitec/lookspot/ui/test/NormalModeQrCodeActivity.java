/*
 * Shows a NormalModeQrCodeFragment full-screen by inflating the activity layout and placing the
 * fragment in its container.
 */
package com.elvitec.lookspot.ui.test;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookspot.R;

public class NormalModeQrCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_mode_qr_code);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The container view only exists after setContentView, and replace removes any fragment
        // already held there before adding this one.
        transaction.replace(R.id.container, new NormalModeQrCodeFragment());
        transaction.commit();
    }
}
