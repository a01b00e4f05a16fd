/*
 * Signs the user in. The typed id and password go to the account web service on a worker thread.
 * On success the id and the returned token are stored in the Singleton, the main screen opens and
 * this one closes. On failure the form stays and the service's description is shown.
 */
package com.elvitec.lookspot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.elvitec.lookspot.lnservices.AccountWs;

/**
 * The launcher: signs the user in with the account web service and opens the main screen.
 */
public class SignInActivity extends AppCompatActivity {

    private EditText txtUserId, txtPassword;
    private Button btnSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        txtUserId = findViewById(R.id.txtUserId);
        txtPassword = findViewById(R.id.txtPassword);
        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userId = txtUserId.getText().toString().trim();
                String password = txtPassword.getText().toString();
                if (userId.isEmpty() || password.isEmpty()) {
                    Snackbar.make(view, R.string.error_missing_sign_in, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // The button stays disabled until the answer arrives, so repeated taps cannot
                // start several sign-in requests at once; it is enabled again on both success and
                // failure.
                btnSignIn.setEnabled(false);
                // No token is passed because none exists yet; the token that later screens pass to
                // AccountWs is the result of this call.
                AccountWs accountWs = new AccountWs(null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean signedIn = accountWs.signInAuth(userId, password);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnSignIn.setEnabled(true);
                                if (signedIn) {
                                    Singleton.getInstance().setUserId(userId);
                                    // getResult is read only in the success branch, where it holds
                                    // the token returned by signInAuth.
                                    Singleton.getInstance().setPassToken(accountWs.getResult());
                                    startActivity(new Intent(SignInActivity.this, MainActivity.class));
                                    // Finishing removes sign-in from the back stack, so Back from
                                    // the main screen does not return here.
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
