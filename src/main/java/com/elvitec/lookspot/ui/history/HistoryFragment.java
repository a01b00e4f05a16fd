/*
 * Asks the server to send the user a test report and confirms with a dialog. The report button
 * shows the spinner through code 257, then calls AccountWs.sendTestReportAuth on a new thread.
 * Success sends 259, which hides the spinner and opens a confirmation dialog. Failure shows the
 * server's description and result in a Snackbar and sends 256 to hide the spinner. The worker
 * thread never touches the dialogs; it only sends codes to the main-looper handler or uses
 * view.post.
 */
package com.elvitec.lookspot.ui.history;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.lnservices.AccountWs;

public class HistoryFragment extends Fragment {

    private Button btnSendReport;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_history, container, false);

        // Created once per view and reused by show and hide on every click.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.hint_processing)); // Setting Message
        progressDialog.setIndeterminate(true); // Progress Dialog Style Spinner
        progressDialog.setCancelable(false); // Enable or disable the dialog to be cancelled

        btnSendReport = root.findViewById(R.id.btnSendReport);
        btnSendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built per click with the pass token current at that moment.
                AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());

                Message msg = new Message();
                // Sent before the thread starts, so the show is queued ahead of any result code.
                msg.what = 257;
                handler.sendMessage(msg);


                // Do network action in this function
                Thread sendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Network work stays off the main thread, where Android does not allow it.
                        if (accountWs.sendTestReportAuth()) {
                            Message resultMsg = new Message();
                            resultMsg.what = 259;
                            handler.sendMessage(resultMsg);
                        } else {
                            // Shown via view.post because Snackbar needs the UI thread; the text
                            // is the description, a spaced dash, then the result.
                            view.post(() -> Snackbar.make(view, accountWs.getDescription() + " - " + accountWs.getResult(), Snackbar.LENGTH_LONG).show());
                            Message resultMsg = new Message();
                            resultMsg.what = 256;
                            handler.sendMessage(resultMsg);
                        }
                    }
                });
                sendThread.start();

            }

        });

        return root;
    }

    /**
     * Main-looper handler. 257 shows the spinner, 256 hides it, and 259 hides it and opens the
     * confirmation dialog. Other codes, and any code after the fragment is removed, are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {   //handle a message.
            // Nothing is shown once the user has left the screen.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 256:
                    progressDialog.hide();
                    break;
                case 257:
                    progressDialog.show();
                    break;
                case 259:
                    // The spinner is hidden first so it and the confirmation dialog are not on
                    // screen together.
                    progressDialog.hide();
                    // getContext and getResources are usable here because the isAdded check above
                    // has passed.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext()).setMessage(getResources()
                            .getString(R.string.hint_report_email));
                    alertDialog.setPositiveButton(R.string.title_confirm, new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Message msg = new Message();
                                    msg.what = 512;
                                    handler.sendMessage(msg);
                                }
                            });
                    alertDialog.create().show();
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Dismissed when the view goes, since each onCreateView builds its own dialog and the old
        // one must not stay on screen.
        super.onDestroyView();
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }
}
