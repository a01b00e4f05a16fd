/*
 * Confirms account deletion by asking for the user id and password again, then calls the account
 * web service with the session token on a worker thread. On success the whole task is cleared and
 * sign-in becomes the only screen; on failure the form stays and the service's description is
 * shown.
 */
package com.elvitec.lookspot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.elvitec.lookspot.lnservices.AccountWs;

/**
 * Deletes the account after the user gives its id and password again, then returns to sign-in.
 */
public class DeleteAccountActivity extends AppCompatActivity {

    private EditText txtUserId, txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        txtUserId = findViewById(R.id.txtUserId);
        txtPassword = findViewById(R.id.txtPassword);
        findViewById(R.id.lytBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnDeleteAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is trimmed, as on the sign-in screen, but the password is sent exactly as
                // typed.
                String userId = txtUserId.getText().toString().trim();
                String password = txtPassword.getText().toString();
                if (userId.isEmpty() || password.isEmpty()) {
                    Snackbar.make(view, R.string.error_missing_sign_in, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Built on the main thread with the Singleton's current token; deleteAccountAuth
                // blocks, so it runs in the new thread, and the outcome is posted back with
                // runOnUiThread before any view is touched.
                AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean deleted = accountWs.deleteAccountAuth(userId, password);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (deleted) {
                                    Intent intent = new Intent(DeleteAccountActivity.this, SignInActivity.class);
                                    // NEW_TASK with CLEAR_TASK removes every activity in the task,
                                    // including the main screen, so Back from sign-in cannot
                                    // return to the deleted account's screens.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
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
