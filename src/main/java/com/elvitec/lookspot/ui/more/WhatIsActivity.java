/*
 * Shows the about screen, with the version label set in code to a fixed string. Tapping the back
 * row finishes the activity.
 */
package com.elvitec.lookspot.ui.more;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvitec.lookspot.R;

public class WhatIsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_what_is);

        TextView lblVersion = findViewById(R.id.lblVersion);
        // The label is a hard-coded literal, so it must be edited by hand whenever the app version
        // changes.
        lblVersion.setText("LooK SPOT Ver: 2.7");

        findViewById(R.id.lytBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
