/*
 * Screen for viewing and changing the two report email addresses through AccountWs. On create, it
 * fetches the current addresses on a worker thread and then fills the fields from the Singleton.
 * Add sends both fields on another worker thread. Worker threads never touch the views or the
 * dialog directly. They post to views or send codes to the handler: 257 shows progress, 256 hides
 * it and 512 closes the screen after a successful save.
 */
package com.elvitec.lookspot.ui.more;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.lnservices.AccountWs;

public class TestReportSettingActivity extends AppCompatActivity {

    private Context context;
    private EditText txtEmail1, txtEmail2;
    private LinearLayout lytBack;
    private Button btnAdd;
    private ProgressDialog progressDialog;
    /**
     * Because the handler is bound to the main looper, handleMessage runs on the UI thread
     * whichever thread sent the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // show progress
                case 257:
                    progressDialog.show();
                    break;
                // hide progress
                case 256:
                    // hide() keeps the dialog so it can be shown again for the next request. It is
                    // dismissed only in onDestroy.
                    progressDialog.hide();
                    break;
                // report emails saved
                case 512:
                    // The screen closes without hiding the dialog first. onDestroy dismisses it.
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // The dialog must exist before getReportEmails runs at the end of onCreate, because that
        // method's first message shows it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.hint_sending));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so the user cannot start another request while one is
        // running.
        progressDialog.setCancelable(false);

        setContentView(R.layout.activity_test_report_setting);

        // get edit text
        txtEmail1 = findViewById(R.id.txtEmail1);
        txtEmail2 = findViewById(R.id.txtEmail2);

        // get button
        lytBack = findViewById(R.id.lytBack);
        lytBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // get input from edit text
                String email1 = txtEmail1.getText().toString().trim();
                // Values are only trimmed, so empty fields are sent as empty strings.
                String email2 = txtEmail2.getText().toString().trim();

                // Init account web service
                AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
                // Progress is requested before the thread starts. Since the click runs on the main
                // thread, the dialog appears once this handler returns.
                Message msg = new Message();
                msg.what = 257;
                handler.sendMessage(msg);

                // call set report emails api
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The web service call blocks this worker thread, not the UI. Both
                        // outcomes show the service's description and result. On success the
                        // screen closes; on failure only the progress is hidden, so the user can
                        // edit the fields and retry.
                        if(accountWs.setReportEmailsAuth(email1, email2)){
                            // Show the message about the report emails success
                            v.post(() -> Snackbar.make(v, accountWs.getDescription() + " - " + accountWs.getResult(), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show());
                            Message resultMsg = new Message();
                            resultMsg.what = 512;
                            handler.sendMessage(resultMsg);
                        } else{
                            // Show the message about the report emails failed
                            v.post(() -> Snackbar.make(v, accountWs.getDescription() + " - " + accountWs.getResult(), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show());
                            Message resultMsg = new Message();
                            resultMsg.what = 256;
                            handler.sendMessage(resultMsg);
                        }
                    }
                }).start();
            }
        });

        // Load e-mail address for the system
        getReportEmails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing releases the dialog window when the activity goes away. This covers the
        // success path, where the 512 code finishes without hiding the dialog.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Shows progress, then fetches the stored addresses on a worker thread. On success, each field
     * is filled only when the matching Singleton value is non-null, so a missing address leaves
     * its field unchanged. On failure, a snackbar shows the service description.
     */
    public void getReportEmails(){
        // Init account web service
        AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
        Message msg = new Message();
        msg.what = 257;
        handler.sendMessage(msg);

        // call get report emails api
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(accountWs.getReportEmailsAuth()){
                    // Update the report emails information
                    if(Singleton.getInstance().getEmail1() != null){
                        // Posting runs setText on the UI thread. The Singleton is read when the
                        // posted runnable runs, not when it is queued.
                        txtEmail1.post(new Runnable() {
                            @Override
                            public void run() {
                                txtEmail1.setText(Singleton.getInstance().getEmail1());
                            }
                        });
                    }
                    if(Singleton.getInstance().getEmail2() != null){
                        txtEmail2.post(new Runnable() {
                            @Override
                            public void run() {
                                txtEmail2.setText(Singleton.getInstance().getEmail2());
                            }
                        });
                    }
                } else{
                    txtEmail1.post(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(txtEmail1, accountWs.getDescription(), Snackbar.LENGTH_LONG)
                                    .show();
                        }
                    });
                }

                // Close the progress bar
                Message hideMsg = new Message();
                // The hide code is sent after either branch, so progress closes whether the fetch
                // succeeded or failed.
                hideMsg.what = 256;
                handler.sendMessage(hideMsg);
            }
        }).start();
    }
}
