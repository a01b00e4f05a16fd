/*
 * Shell activity for the speed-mode microchip test: the layout supplies the container, and a fresh
 * SpeedModeMicrochipFragment is placed in it.
 */
package com.elvitec.lookspot.ui.test;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvitec.lookspot.R;

/**
 * Hosts SpeedModeMicrochipFragment in R.id.container.
 */
public class SpeedModeMicrochipActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_mode_microchip);

        // commit only schedules the replace, which runs later on the main thread.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new SpeedModeMicrochipFragment()).commit();
    }
}
