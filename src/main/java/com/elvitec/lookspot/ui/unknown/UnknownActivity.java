/*
 * Shows a screen whose layout provides a container view, and fills that container with a new
 * UnknownFragment each time the activity is created.
 */
package com.elvitec.lookspot.ui.unknown;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookspot.R;

// Hosts the UnknownFragment in its container

public class UnknownActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unknown);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replace removes whatever fragment the container already holds before adding the new one.
        ft.replace(R.id.container, new UnknownFragment());
        ft.commit();
    }
}
