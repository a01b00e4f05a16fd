/*
 * Shows the normal-mode microchip screen by placing a new NormalModeMicrochipFragment into the
 * container view. Unlike the result screen, back presses keep their default behaviour.
 */
package com.elvitec.lookspot.ui.test;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookspot.R;

public class NormalModeMicrochipActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_mode_microchip);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment frag = new NormalModeMicrochipFragment();
        // replace removes any fragment already in the container, including one restored after
        // recreation, and adds the new one.
        fragmentTransaction.replace(R.id.container, frag);
        fragmentTransaction.commit();
    }
}
