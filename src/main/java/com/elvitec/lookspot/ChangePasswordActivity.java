/*
 * Reads the old and new password, rejects the request on the spot if either is empty, and
 * otherwise asks the account web service on a worker thread to change the password with the
 * session token from Singleton. On success the screen closes; on failure it stays open and shows
 * the service's description in a snackbar.
 */
package com.elvitec.lookspot;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.elvitec.lookspot.lnservices.AccountWs;

/**
 * Changes the password of the signed-in account.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private EditText txtOldPassword, txtNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        txtOldPassword = findViewById(R.id.txtOldPassword);
        txtNewPassword = findViewById(R.id.txtNewPassword);
        // The back area closes this screen without changing anything.
        findViewById(R.id.lytBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passwords are used exactly as typed, without trimming, so leading or trailing
                // spaces count.
                String oldPassword = txtOldPassword.getText().toString();
                String newPassword = txtNewPassword.getText().toString();
                if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                    Snackbar.make(view, R.string.error_missing_password, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // changePasswordAuth blocks, so it runs in a new thread, and only the result
                // handling returns to the main thread through runOnUiThread.
                AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean changed = accountWs.changePasswordAuth(oldPassword, newPassword);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (changed) {
                                    finish();
                                } else {
                                    // getDescription is read after the call has finished, so it
                                    // holds the text for this failed request.
                                    Snackbar.make(view, accountWs.getDescription(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
