/*
 * Hosts the test result screen by placing a new TestResultFragment into the container view on
 * every creation, recreation included. Back presses are ignored, so the fragment's Return button
 * is the way out.
 */
package com.elvitec.lookspot.ui.result;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookspot.R;

public class TestResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment frag = new TestResultFragment();
        fragmentTransaction.replace(R.id.container, frag);
        fragmentTransaction.commit();
    }

    // Disable return key
    @Override
    public void onBackPressed() {
    }
}
