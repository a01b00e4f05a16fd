/*
 * Static information screen that inflates its layout and finishes itself when the back row is
 * tapped, so the previous screen in the task shows again.
 */
package com.elvitec.lookspot.ui.more;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.elvitec.lookspot.R;

/**
 * Text screen about the test, with a back row that closes it.
 */
public class MoreInformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_information);

        // This must come after setContentView, or lytBack is not found and the call throws a
        // NullPointerException.
        findViewById(R.id.lytBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
