/*
 * Drives the pre-test checklist screen: it shows whether the BLE device is connected, the camera
 * is calibrated and a cassette is detected, and from there it registers a test and opens the
 * matching test activity. State lives in TestViewModel. Observers copy that state into check boxes
 * and enable each next row only when the step before it holds: a connected device enables the
 * microchip scan, and a detected microchip enables Proceed and Speed mode. Worker threads, BLE
 * responses and a UV timer all report back by sending integer codes to the main-thread handler.
 * That handler shows or hides the progress dialog, resets state and starts the next activity.
 */
package com.elvitec.lookspot.ui.test;

import static com.elvitec.lookspot.ui.test.TestViewModel.CASSETTE_TYPE_MICROCHIP;
import static com.elvitec.lookspot.ui.test.TestViewModel.CASSETTE_TYPE_QR_CODE;
import static com.elvitec.lookspot.ui.test.TestViewModel.CASSETTE_TYPE_UNKNOWN;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.ble.BleBaseFragment;
import com.elvitec.lookspot.ble.NordicUartResponse;
import com.elvitec.lookspot.lnservices.AccountWs;
import com.elvitec.lookspot.ui.bind.BindSpotActivity;
import com.elvitec.lookspot.ui.camera.CalibrateCameraActivity;
import com.elvitec.lookspot.ui.unknown.UnknownActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The updateConnectionState, startUp and displayData methods below override BleBaseFragment hooks.
 * isActive, authorize, pollNFC, ledControl, uvControl and disconnectService come from that base
 * class.
 */
public class TestFragment extends BleBaseFragment {
    private static final String TAG = TestFragment.class.getSimpleName();

    private TestViewModel testViewModel;

    /**
     * One dialog serves both the begin-test and sterilizing messages. Between uses it is hidden
     * rather than dismissed, and it is dismissed only in onDestroy.
     */
    private ProgressDialog progressDialog;

    private FrameLayout lytDeviceConnected;

    private FrameLayout lytCameraCalibrated;

    private FrameLayout lytDetectedByMicrochip;

    private FrameLayout lytProceed;

    private FrameLayout lytSpeedMode;

    /**
     * A fresh Timer is assigned each time code 520 is handled.
     */
    private Timer uvTimer;

    /**
     * The callback registered below takes the result of an activity that returns a QR code test id
     * and time.
     */
    ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // On RESULT_OK the intent carries the TestId and TestTime extras. Both go
                        // to Singleton first and then to the view model, which marks the cassette
                        // as QR code so that codes 513 and 514 pick the QR code activities.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent resultIntent = result.getData();
                            String testId = resultIntent.getStringExtra("TestId");
                            Date testTime = (Date) resultIntent.getSerializableExtra("TestTime");

                            Singleton.getInstance().setTestId(testId);
                            Singleton.getInstance().setTestTime(testTime);

                            testViewModel.updateIsDetectedByQrCode(true);
                            testViewModel.updateCassetteType(CASSETTE_TYPE_QR_CODE);
                            testViewModel.updateTestId(testId);
                            testViewModel.updateTestTime(testTime);
                        } else {
                            testViewModel.updateIsDetectedByQrCode(false);
                            testViewModel.updateCassetteType(CASSETTE_TYPE_UNKNOWN);

                            testViewModel.updateTestId("00000000");
                            testViewModel.updateTestTime(new Date());
                        }
                    }
                });

        // Not cancelable, so the user cannot dismiss it while a registration is running; only
        // handler codes hide it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Scoped to this fragment, so the state survives configuration changes but is not shared
        // with other screens.
        testViewModel = new ViewModelProvider(this).get(TestViewModel.class);

        View root = inflater.inflate(R.layout.fragment_test, container, false);

        final TextView testId = root.findViewById(R.id.txtTestId);
        // LiveData delivers only to observers whose view lifecycle is started. By then the row
        // layouts assigned further down in this method are set, so the observers that touch them
        // find them non-null.
        testViewModel.getTestId().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                testId.setText(s);
                // Every id change is mirrored into Singleton, where the Proceed and Speed mode
                // threads read it.
                Singleton.getInstance().setTestId(s);
            }
        });

        final TextView testTime = root.findViewById(R.id.txtTestTime);
        testViewModel.getTestTime().observe(getViewLifecycleOwner(), new Observer<Date>() {
            @Override
            public void onChanged(@Nullable Date s) {
                // Uses FULL date style and MEDIUM time style in the default locale.
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
                String date = dateFormat.format(s);
                testTime.setText(date);
            }
        });
        // Seeds the time so the label shows the current moment before any scan.
        testViewModel.updateTestTime(new Date());

        final CheckBox chkDeviceConnected = root.findViewById(R.id.chkDeviceConnected);
        testViewModel.getIsDeviceConnected().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isDeviceConnected) {
                chkDeviceConnected.setChecked(isDeviceConnected);

                // Only a connected device makes the microchip scan row clickable; the row starts
                // disabled further down.
                lytDetectedByMicrochip.setEnabled(isDeviceConnected);
            }
        });
        lytDeviceConnected = root.findViewById(R.id.lytDeviceConnected);
        lytDeviceConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BindSpotActivity.class));
            }
        });

        final CheckBox chkCameraCalibrated = root.findViewById(R.id.chkCameraCalibrated);
        Singleton singleton = Singleton.getInstance();
        // The initial state is read straight from Singleton, because this LiveData stays empty
        // until onResume finds the camera calibrated.
        chkCameraCalibrated.setChecked(singleton.isCameraCalibrated());
        testViewModel.getIsCameraCalibrated().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isCameraCalibrated) {
                chkCameraCalibrated.setChecked(isCameraCalibrated);
            }
        });
        lytCameraCalibrated = root.findViewById(R.id.lytCameraCalibrated);
        lytCameraCalibrated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CalibrateCameraActivity.class));
            }
        });

        final CheckBox chkDetectedByMicrochip = root.findViewById(R.id.chkCassetteDetectedByMicrochip);
        testViewModel.getIsDetectedByMicrochip().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isDetectedByMicrochip) {
                chkDetectedByMicrochip.setChecked(isDetectedByMicrochip);

                // Proceed and Speed mode are enabled only while a microchip cassette is detected.
                // A QR code result alone sets no flag that is observed here.
                lytProceed.setEnabled(isDetectedByMicrochip);
                lytSpeedMode.setEnabled(isDetectedByMicrochip);
            }
        });
        lytDetectedByMicrochip = root.findViewById(R.id.lytCassetteDetectedByMicrochip);
        lytDetectedByMicrochip.setEnabled(false);
        lytDetectedByMicrochip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stamps the time of the scan start before asking the device to read the cassette
                // chip; the reply is handled in displayData.
                testViewModel.updateTestTime(new Date());

                pollNFC();
            }
        });

        lytProceed = root.findViewById(R.id.lytProceed);
        lytProceed.setEnabled(false);
        lytProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String passToken = Singleton.getInstance().getPassToken();
                // A missing or empty pass token stops here with a message, before the dialog is
                // shown or any thread starts.
                if (passToken == null || passToken.length() == 0) {
                    Snackbar.make(view, R.string.error_token_issue, Snackbar.LENGTH_LONG).show();
                    return;
                }

                final AccountWs accountWs = new AccountWs(passToken);

                // Code 257 is routed through the handler, so the dialog is shown on the main
                // thread and in order with the codes sent later.
                Message message = new Message();
                // show progress dialog
                message.what = 257;
                handler.sendMessage(message);

                // addTestAuth runs on a worker thread. Its outcome returns only as a handler code
                // or a posted view action.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        // The test time is overwritten with the moment of registration before it
                        // is sent.
                        Singleton.getInstance().setTestTime(new Date());
                        if (accountWs.addTestAuth(Singleton.getInstance().getDeviceName(),
                                Singleton.getInstance().getTestId(),
                                Singleton.getInstance().getTestPlace(),
                                Singleton.getInstance().getTestCity(),
                                Singleton.getInstance().getTestCountry(),
                                Singleton.getInstance().getTestingProviderSite(),
                                Singleton.getInstance().getTestTime(),
                                "Normal")) {
                            // A call that returns true with error code "1" saves the returned
                            // record id and sends 513. Any other error code is treated as an
                            // unknown cassette and sends 516.
                            if (accountWs.getErrorCode().equals("1")) {
                                Singleton.getInstance().setTestRecordId(accountWs.getResult());

                                // start normal mode
                                message.what = 513;
                            } else {
                                // unknown cassette
                                message.what = 516;
                            }
                        } else {
                            // The Snackbar is posted to the view because this code runs off the
                            // main thread; code 256 then hides the dialog.
                            view.post(() -> Snackbar.make(view, accountWs.getDescription(), Snackbar.LENGTH_LONG).show());
                            // hide progress dialog
                            message.what = 256;
                        }
                        handler.sendMessage(message);
                    }
                }).start();
            }
        });

        lytSpeedMode = root.findViewById(R.id.lytSpeedMode);
        lytSpeedMode.setEnabled(false);
        lytSpeedMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same token check and flow as Proceed.
                String passToken = Singleton.getInstance().getPassToken();
                if (passToken == null || passToken.length() == 0) {
                    Snackbar.make(view, R.string.error_token_issue, Snackbar.LENGTH_LONG).show();
                    return;
                }

                final AccountWs accountWs = new AccountWs(passToken);

                Message message = new Message();
                // show progress dialog
                message.what = 257;
                handler.sendMessage(message);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        Singleton.getInstance().setTestTime(new Date());
                        // Differs from Proceed only in the "Speed" mode string and in sending code
                        // 514 on success.
                        if (accountWs.addTestAuth(Singleton.getInstance().getDeviceName(),
                                Singleton.getInstance().getTestId(),
                                Singleton.getInstance().getTestPlace(),
                                Singleton.getInstance().getTestCity(),
                                Singleton.getInstance().getTestCountry(),
                                Singleton.getInstance().getTestingProviderSite(),
                                Singleton.getInstance().getTestTime(),
                                "Speed")) {
                            if (accountWs.getErrorCode().equals("1")) {
                                Singleton.getInstance().setTestRecordId(accountWs.getResult());

                                // start speed mode
                                message.what = 514;
                            } else {
                                // unknown cassette
                                message.what = 516;
                            }
                        } else {
                            view.post(() -> Snackbar.make(view, accountWs.getDescription(), Snackbar.LENGTH_LONG).show());
                            // hide progress dialog
                            message.what = 256;
                        }
                        handler.sendMessage(message);
                    }
                }).start();
            }
        });

        // Registers this handler in Singleton. The 'P' response and the UV timer send to
        // Singleton.getCurrentHandler(), so they reach whichever handler was registered last.
        Singleton.getInstance().setCurrentHandler(handler);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        Singleton singleton = Singleton.getInstance();
        // Only a true value is pushed, so returning from CalibrateCameraActivity ticks the box. An
        // uncalibrated state leaves the checkbox as it was set at creation.
        if (singleton.isCameraCalibrated()) {
            testViewModel.updateIsCameraCalibrated(singleton.isCameraCalibrated());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismiss, unlike hide, releases the dialog window together with the activity.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected void updateConnectionState(final boolean connected) {
        // LiveData.setValue must run on the main thread, so the update is moved there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                testViewModel.updateIsDeviceConnected(connected);

                // On disconnect both detection flags drop, which through the observer disables
                // Proceed and Speed mode. A connect leaves the flags unchanged.
                if (!connected) {
                    testViewModel.updateIsDetectedByMicrochip(connected);
                    testViewModel.updateIsDetectedByQrCode(connected);
                }
            }
        });
    }

    @Override
    protected void startUp() {
        // Sends authorize("1") only while the base-class flag isActive is set.
        if (isActive) authorize("1");
    }

    @Override
    protected void displayData(byte[] byteArray) {
        // Null input is ignored. Otherwise NordicUartResponse splits the bytes into a one-byte
        // command and its argument bytes.
        if (byteArray != null) {
            NordicUartResponse rsp = new NordicUartResponse(byteArray);
            byte[] args = rsp.getArgs();
            byte cmd = rsp.getCmd();

            String argStr;

            switch (cmd) {
                // 'A' clears both detection flags, which disables Proceed and Speed mode.
                case 'A':
                    testViewModel.updateIsDetectedByMicrochip(false);
                    testViewModel.updateIsDetectedByQrCode(false);
                    break;

                case 'U':
                    // For 'U' and 'L' only the first argument byte counts: '0' means failure, and
                    // any other value means done.
                    if (args[0] == '0') {
                        Log.d(TAG, "UV Control: failure");
                    } else {
                        Log.d(TAG, "UV Control: done");
                    }
                    break;

                case 'P':
                    // A 'P' whose argument is exactly "T" becomes code 515. Any other argument is
                    // taken as the chip id: for example, args "12345678" set the test id to
                    // 12345678 and mark a microchip cassette.
                    argStr = new String(args);
                    if (argStr.equals("T")) {
                        Message message = new Message();
                        message.what = 515;
                        // This goes through Singleton's current handler, not the handler field, so
                        // it reaches the handler registered last.
                        Singleton.getInstance().getCurrentHandler().sendMessage(message);
                    } else {
                        testViewModel.updateIsDetectedByMicrochip(true);
                        testViewModel.updateCassetteType(CASSETTE_TYPE_MICROCHIP);
                        testViewModel.updateTestId(argStr);

                        Singleton.getInstance().setTestId(argStr);
                    }
                    break;

                case 'L':
                    if (args[0] == '0') {
                        Log.d(TAG, "LED Control: failure");
                    } else {
                        Log.d(TAG, "LED Control: done");
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Nothing is done once the user has left the screen.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                // hide progress dialog
                case 256:
                    progressDialog.hide();
                    break;

                // show progress dialog
                case 257:
                    progressDialog.setMessage(getString(R.string.hint_begin_test));
                    progressDialog.show();
                    break;

                // only handled while the fragment is active, then treated as unknown cassette
                case 515:
                    if (!isActive) break;
                    // fall through

                // unknown cassette
                case 516:
                    progressDialog.hide();

                    // Resetting the type and both flags disables Proceed and Speed mode before
                    // UnknownActivity opens.
                    testViewModel.updateCassetteType(CASSETTE_TYPE_UNKNOWN);
                    testViewModel.updateIsDetectedByMicrochip(false);
                    testViewModel.updateIsDetectedByQrCode(false);

                    Intent unknownActivity = new Intent(getActivity(), UnknownActivity.class);
                    startActivity(unknownActivity);
                    break;

                // start normal mode
                case 513:
                    progressDialog.hide();

                    // The BLE service is disconnected before the screen leaves for the mode
                    // activity.
                    disconnectService();

                    // The activity is picked by the type set by a chip read or a QR result.
                    // CASSETTE_TYPE_UNKNOWN matches neither case, so nothing starts and only the
                    // dialog is hidden.
                    int cassetteType = testViewModel.getCassetteType().getValue();
                    switch (cassetteType) {
                        case CASSETTE_TYPE_MICROCHIP:
                            Intent normalModeMicrochipActivity = new Intent(getActivity(), NormalModeMicrochipActivity.class);
                            startActivity(normalModeMicrochipActivity);
                            break;

                        case CASSETTE_TYPE_QR_CODE:
                            Intent normalModeQrCodeActivity = new Intent(getActivity(), NormalModeQrCodeActivity.class);
                            startActivity(normalModeQrCodeActivity);
                            break;

                        default:
                            break;
                    }
                    break;

                // start speed mode
                case 514:
                    progressDialog.hide();

                    disconnectService();

                    // Reuses the cassetteType local declared in case 513 and makes the same
                    // choice, mapped to the speed mode activities.
                    cassetteType = testViewModel.getCassetteType().getValue();
                    switch (cassetteType) {
                        case CASSETTE_TYPE_MICROCHIP:
                            Intent speedModeMicrochipActivity = new Intent(getActivity(), SpeedModeMicrochipActivity.class);
                            startActivity(speedModeMicrochipActivity);
                            break;

                        case CASSETTE_TYPE_QR_CODE:
                            Intent speedModeQrCodeActivity = new Intent(getActivity(), SpeedModeQrCodeActivity.class);
                            startActivity(speedModeQrCodeActivity);
                            break;

                        default:
                            break;
                    }
                    break;

                // LED off
                case 517:
                    ledControl("0");
                    break;

                // UV on, switched off again after 10 seconds
                case 520:
                    progressDialog.setMessage(getString(R.string.hint_sterilizing));
                    progressDialog.show();

                    uvControl("1");

                    // The task runs on the Timer's own thread, so it only sends code 519 to the
                    // current handler instead of touching views.
                    uvTimer = new Timer();
                    uvTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // cancel() stops this task from running again, so it fires once.
                            cancel();

                            Message message = new Message();
                            message.what = 519;
                            Singleton.getInstance().getCurrentHandler().sendMessage(message);
                        }
                    }, 10000);
                    break;

                // UV off
                case 519:
                    progressDialog.hide();

                    uvControl("0");

                    // After UV off the screen returns to its empty state: the id is reset, the
                    // type is unknown and both detection flags are cleared, which disables Proceed
                    // and Speed mode.
                    testViewModel.updateTestId("00000000");
                    testViewModel.updateCassetteType(CASSETTE_TYPE_UNKNOWN);
                    testViewModel.updateIsDetectedByMicrochip(false);
                    testViewModel.updateIsDetectedByQrCode(false);
                    break;

                default:
                    break;
            }
        }
    };
}
