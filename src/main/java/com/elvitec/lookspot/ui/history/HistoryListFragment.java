package com.elvitec.lookspot.ui.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.lnservices.AccountWs;
import com.elvitec.lookspot.persistence.TestResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Loads the user's test results from the server and lists them. Tapping a row publishes it through
 * HistoryModel.
 */
public class HistoryListFragment extends ListFragment {
    private HistoryModel historyModel;
    private ListView lstHistory;
    private HistoryListAdapter historyListAdapter;
    private Context context;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter, which is created later in a UI-thread post.
        this.context = getContext();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.hint_refreshing)); // Setting Message
        progressDialog.setIndeterminate(true); // Progress Dialog Style Spinner
        progressDialog.setCancelable(false); // Enable or disable the dialog to be cancelled

        View view = inflater.inflate(R.layout.list_history, container, false);
        // Scoped to the activity, so its other fragments see the selected row.
        historyModel = new ViewModelProvider(requireActivity()).get(HistoryModel.class);
        // A fresh server fetch runs every time the view is created.
        refreshListView();

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Taken from the adapter, so the position matches the sorted order shown on screen.
        TestResult history = (TestResult)l.getAdapter().getItem(position);
        historyModel.updateHistory(history);
    }

    public void refreshListView() {
        AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());

        Message msg = new Message();
        msg.what = 257;
        handler.sendMessage(msg);

        // Do network action in this function
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Records in the singleton when this refresh began, before the request.
                Singleton.getInstance().setTestTime(new Date());
                ArrayList<TestResult> list = accountWs.getTestResultsAuth();
                if (null != list) {
                    // List.sort needs API 24. On older devices the rows keep the server's order.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Newest tests first
                        list.sort(new Comparator<TestResult>() {
                            @Override
                            public int compare(TestResult testResult, TestResult t1) {
                                // The arguments are swapped to sort descending. For times 5 and 9,
                                // compare(9, 5) > 0 puts 9 first.
                                return Long.compare(t1.getTime(), testResult.getTime());
                            }
                        });
                    }

                    // The adapter must be set on the UI thread, so the change is posted to the
                    // main-looper handler; it also holds the list once the view is gone.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setListAdapter(new HistoryListAdapter(context, list));
                        }
                    });
                } else {
                    // A null list means the fetch failed. Only the description is shown, on the UI
                    // thread and while the view is there.
                    handler.post(() -> {
                        if (getView() != null) {
                            Snackbar.make(getView(), accountWs.getDescription(), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }

                // The spinner is hidden on both paths.
                Message doneMsg = new Message();
                doneMsg.what = 256;
                handler.sendMessage(doneMsg);
            }
        });
        sendThread.start();
    }

    /**
     * Main-looper handler. 257 shows the spinner and 256 hides it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {   //handle a message.
            switch (msg.what) {
                case 256:
                    progressDialog.hide();
                    break;
                case 257:
                    progressDialog.show();
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }
}
