/*
 * Sends the user's typed feedback to the server and closes the screen once it is accepted. The
 * back area finishes the host activity. The send button shows a spinner, then calls
 * AccountWs.feedbackAuth on a new thread with the signed-in user id and the text. Either outcome
 * shows the server's description in a Snackbar; success then finishes the activity, and failure
 * only hides the spinner. Spinner and finish steps go through one main-looper handler as codes
 * 257, 256 and 512, so the worker thread never touches the dialog directly.
 */
package com.elvitec.lookspot.ui.feedback;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.lnservices.AccountWs;

public class FeedbackFragment extends Fragment {

    private FeedbackViewModel feedbackViewModel;
    private RatingBar ratingBar;
    private EditText txtFeedback;
    private Button btnSend;
    private LinearLayout lytBack;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        feedbackViewModel =
                new ViewModelProvider(this).get(FeedbackViewModel.class);

        // One dialog is made per view and reused for every send; the handler shows and hides it
        // rather than creating new ones.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.hint_sending)); // Setting Message
        progressDialog.setIndeterminate(true); // Progress Dialog Style Spinner
        progressDialog.setCancelable(false); // Enable or disable the dialog to be cancelled
        View root = inflater.inflate(R.layout.fragment_feedback, container, false);
        lytBack = root.findViewById(R.id.lytBack);
        lytBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        ratingBar = root.findViewById(R.id.barRating);

        txtFeedback = root.findViewById(R.id.txtFeedback);
        btnSend = root.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
                String feedback = txtFeedback.getText().toString();
                Message msg = new Message();
                // Queued before the thread starts, so the spinner is shown before any result code
                // from that thread can reach the same queue.
                msg.what = 257;
                handler.sendMessage(msg);
                // Do network action in this function
                Thread sendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread because Android does not allow network calls
                        // on the main thread.
                        if (accountWs.feedbackAuth(Singleton.getInstance().getUserId(), feedback)) {
                            // Snackbar must be built on the UI thread, hence view.post; the text
                            // is the server's description whether the call succeeded or not.
                            view.post(() -> Snackbar.make(view, accountWs.getDescription(), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show());
                            Message resultMsg = new Message();
                            // Code 512 finishes the activity; the spinner is not hidden on this
                            // path but goes with the fragment's dialog cleanup.
                            resultMsg.what = 512;
                            handler.sendMessage(resultMsg);
                        } else {
                            view.post(() -> Snackbar.make(view, accountWs.getDescription(), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show());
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismiss, not hide, so the dialog window is released when the fragment is destroyed, even
        // if it is still showing.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sent the
     * code.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {   //handle a message.
            switch (msg.what) {
                case 256:
                    // hide keeps the dialog for the next send, where code 257 shows it again.
                    progressDialog.hide();
                    break;
                case 257:
                    progressDialog.show();
                    break;
                case 512:
                    // The activity is gone if the user left before the answer came.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
            }
        }
    };
}
