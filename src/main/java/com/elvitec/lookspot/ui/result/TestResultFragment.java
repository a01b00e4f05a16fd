/*
 * Shows the outcome of a test from the shared Singleton: its result code, id and time. It saves
 * the result label to the server on a background thread as soon as the view is built, and plays a
 * notification sound twice once the view exists. The Return button and the save thread share
 * isSavedResult. Until a save has succeeded, a click only retries the save. After success, a click
 * closes the activity and sends message 520 to the Singleton's current handler.
 */
package com.elvitec.lookspot.ui.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.lnservices.AccountWs;

import java.text.DateFormat;

public class TestResultFragment extends Fragment {
    private TestResultViewModel testResultViewModel;

    private TextView txtRedoTest;
    private TextView txtTestResult;
    private TextView txtTestId;
    private TextView txtTestTime;
    private Button btnReturn;

    private MediaPlayer mediaPlayer = null;
    /**
     * Label sent to the server by saveResult; the switch in onCreateView overwrites it before the
     * first save starts.
     */
    private String testResultText = "Inconclusive";
    /**
     * Set to true only by the save thread, and only on success; the Return button reads it to
     * choose between leaving and retrying.
     */
    private boolean isSavedResult = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        testResultViewModel =
                new ViewModelProvider(this).get(TestResultViewModel.class);
        View view = inflater.inflate(R.layout.fragment_test_result, container, false);

        // Redo test hint
        txtRedoTest = view.findViewById(R.id.txtRedoTest);

        // Set test result and color
        txtTestResult = view.findViewById(R.id.txtTestResult);
        // Codes -1, 0 and 1 map to Invalid, Negative and Positive; any other value, for example 2,
        // falls to the default branch and is reported as Inconclusive.
        int testResult = Singleton.getInstance().getTestResult();
        switch (testResult) {
            case -1:
                testResultText = "Invalid";
                txtRedoTest.setVisibility(View.VISIBLE);
                txtTestResult.setTextColor(getResources().getColor(R.color.red_pink));
                txtTestResult.setText(R.string.hint_invalid);
                break;
            case 0:
                testResultText = "Negative";
                txtRedoTest.setVisibility(View.INVISIBLE);
                txtTestResult.setTextColor(getResources().getColor(R.color.medium_green));
                txtTestResult.setText(R.string.hint_negative);
                break;
            case 1:
                testResultText = "Positive";
                txtRedoTest.setVisibility(View.INVISIBLE);
                txtTestResult.setTextColor(getResources().getColor(R.color.red_pink));
                txtTestResult.setText(R.string.hint_positive);
                break;
            // Only this branch also sets the redo hint's text; the other branches keep whatever
            // text the view already has.
            default:
                testResultText = "Inconclusive";
                txtRedoTest.setText(R.string.hint_repeat_test);
                txtRedoTest.setVisibility(View.VISIBLE);
                txtTestResult.setTextColor(getResources().getColor(R.color.steel));
                txtTestResult.setText(R.string.hint_inconclusive);
                break;
        }

        // Test Id
        txtTestId = view.findViewById(R.id.txtTestId);
        txtTestId.setText(Singleton.getInstance().getTestId());

        // Test Time, show time use local text format
        DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        txtTestTime = view.findViewById(R.id.txtTestTime);
        txtTestTime.setText(dateTimeInstance.format(Singleton.getInstance().getTestTime()));

        // Return Button
        btnReturn = view.findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click before a successful save starts another save thread, so several saves
                // can be in flight at once.
                if (isSavedResult) {
                    // Finish activity
                    getActivity().finish();
                    // Notify the current handler
                    Message message = new Message();
                    // The value 520 is the signal the current handler receives when the result
                    // screen is left.
                    message.what = 520;
                    Singleton.getInstance().getCurrentHandler().sendMessage(message);
                } else {
                    saveResult();
                }
            }
        });

        // Save test result to server
        saveResult();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Play finish sound
        playSound();
    }

    // Play finish sound 2 times
    private void playSound() {
        // MediaPlayer.create returns an already prepared player, so start can be called without a
        // separate prepare step.
        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.notification);
        // The sound plays twice in total. The first completion restarts the player one second later,
        // without holding up the UI thread; the second stops and releases it. The count lives in
        // this listener.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            // Counts completions for this one player; with the check below it allows exactly one
            // restart.
            private int count = 0;
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                count++;
                if (count < 2) {
                    new Handler(Looper.getMainLooper()).postDelayed(mediaPlayer::start, 1000L);
                } else {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }});
        mediaPlayer.start();
    }

    /**
     * Show the alert dialog
     * Display message, and action for clicking Ok button
     *
     */
    private void showAlertDialog(String message) {
        Activity activity = getActivity();
        // The save thread can call this after the fragment is detached, and getActivity then
        // returns null, so no dialog is shown.
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message).setTitle(R.string.title_warning);
            builder.setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //close
                }
            });
            // This method is called from the save thread, so creating and showing the dialog are
            // posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    private void saveResult() {
        // The network call runs off the UI thread; its outcome comes back only through
        // isSavedResult or an alert dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client, built with the current pass token, is created on every attempt.
                AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
                // Save test result to server when enter this fragment
                if (accountWs.saveTestResultAuth(Singleton.getInstance().getTestId(),
                        Singleton.getInstance().getTestRecordId(), testResultText)) {
                    isSavedResult = true;
                } else {
                    // On failure, the server result text becomes the dialog message.
                    showAlertDialog(accountWs.getResult());
                }
                // The result text is logged on both success and failure.
                System.out.println("Result: " + accountWs.getResult());
            }
        }).start();
    }
}
