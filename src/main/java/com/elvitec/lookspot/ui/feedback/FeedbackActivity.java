/*
 * Shell activity whose only job is to place a new FeedbackFragment into the container that its
 * layout provides.
 */
package com.elvitec.lookspot.ui.feedback;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvitec.lookspot.R;

/**
 * Hosts FeedbackFragment in R.id.container.
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // This runs on every onCreate, so after recreation a new fragment replaces the restored
        // one in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new FeedbackFragment()).commit();
    }
}
