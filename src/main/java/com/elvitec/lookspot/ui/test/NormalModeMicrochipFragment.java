/*
 * Runs one timed microchip test. A one-second timer counts up, and at 420, 480 and 540 seconds it
 * asks the BLE device to poll NFC. A 'P' reply then starts a camera capture, and the cropped JPEG
 * is uploaded with the current imageIndex. Each server verdict is folded into a decimal-digit code
 * by processResult1 to processResult3, and the test ends once isFinalResult is set or at 600
 * seconds. While a stage waits, a watchdog counts ticks; on timeout or error, rollbackLastStage
 * moves the counter back five seconds before the current poll, and a dialog pauses the timer until
 * the user continues. The counters and stage fields are shared between the timer thread, the
 * camera executor, the upload callbacks and the UI thread.
 */
package com.elvitec.lookspot.ui.test;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.ble.BleBaseFragment;
import com.elvitec.lookspot.ble.NordicUartResponse;
import com.elvitec.lookspot.lnservices.AccountWs;
import com.elvitec.lookspot.lnservices.CommonResult;
import com.elvitec.lookspot.lnservices.UploadImageResult;
import com.elvitec.lookspot.ui.result.TestResultActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Relies on the inherited isConnected, isActive, authorize, pollNFC and restoreService, and
 * answers the base class through updateConnectionState, startUp and displayData.
 */
public class NormalModeMicrochipFragment extends BleBaseFragment {

    private final static String TAG = NormalModeMicrochipFragment.class.getSimpleName();

    /**
     * Only the camera is checked. If it is not granted, startCamera never runs, imageCapture stays
     * null, and every capture stage ends in a watchdog timeout.
     */
    private final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA};

    private ExecutorService cameraExecutor;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Stays null until bindPreview runs on the main thread after the provider future completes.
     */
    private ImageCapture imageCapture = null;

    private Timer testTimer;
    /**
     * Elapsed seconds of the test. startTimerTask never resets it, so a restarted timer carries on
     * from the current value, including a value set by rollbackLastStage.
     */
    private int timeCounter = 0;
    /**
     * Which of the three images is being processed (0 to 2). Only analyzeResult advances it, after
     * a server verdict.
     */
    private int imageIndex = 0;
    private AlertDialog alertDialog;
    private AlertDialog bleErrorDialog;
    /**
     * 1 while waiting for the NFC poll reply, 2 while waiting for the picture, 3 while waiting for
     * the upload result. On watchdog timeout it selects the error message.
     */
    protected volatile int monitorStage = 0;
    private volatile boolean isWatchDogEnabled = false;
    /**
     * Ticks since the current stage began. Each stage change resets it so that every stage gets
     * its own window.
     */
    protected volatile int watchDog = 0;
    private String debugInform = "";

    private DetectingViewModel detectingViewModel;
    private TextView hintCassettePosition;
    private TextView txtTestTimer;
    protected TextView txtTestId;
    private TextView txtTestTime;
    private Button btnAbort;
    /**
     * Number of images the server judged neither positive nor negative. Two of them make the test
     * invalid.
     */
    private int invalidCount = 0;
    /**
     * Holds the verdicts as decimal digits in image order. For example, 1 then 0 gives 10, and 1,
     * 0, 1 gives 101.
     */
    private int finalResult = 0;
    private boolean isFinalResult = false;

    /**
     * Ends the upload stage. A success turns the server code into a verdict, while a failure or
     * error rolls back so that the same image is polled again.
     */
    private final AccountWs.ResultCallback mResultCallBack = new AccountWs.ResultCallback() {
        @Override
        public void onSuccessed(CommonResult result) {
            debugInform += String.format("Get valid result from server\n");
            // The cast holds only when uploadImageAuth hands back an UploadImageResult.
            UploadImageResult aResult = (UploadImageResult) result;
            analyzeResult(aResult.getRetCode(), aResult.getMessage());
            // Disarming the watchdog here stops a late timeout from rolling back a stage that
            // already has its answer.
            isWatchDogEnabled = false;
        }

        @Override
        public void onFailed(CommonResult result) {
            debugInform += String.format("Failed.\n");
            showAlertDialog(getString(R.string.error_service_issue));
            // After the user presses continue, the timer restarts and reaches the next poll second
            // within five ticks.
            rollbackLastStage();
            isWatchDogEnabled = false;
        }

        @Override
        public void onError(String errorMessage) {
            debugInform += String.format("Error: %s\n", errorMessage);
            showAlertDialog(getString(R.string.error_network_issue));
            rollbackLastStage();
            isWatchDogEnabled = false;
        }
    };

    /**
     * Ticks on a Timer background thread, so UI work has to be posted to the main thread, and
     * dialogs cancel this Timer. A cancelled Timer cannot be reused, which is why a new one is
     * built on each call.
     */
    private void startTimerTask() {
        // A reconnect can come while a clock still runs; only one may tick.
        if (testTimer != null) {
            testTimer.cancel();
        }
        testTimer = new Timer();
        // The first tick comes after 100 ms and then one arrives every 1000 ms, so timeCounter
        // tracks seconds only roughly.
        testTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeCounter++;

                if (isWatchDogEnabled) {
                    watchDog += 1;
                    // The watchdog fires on the 11th tick after the last reset, about 11 seconds
                    // into a stage.
                    if (watchDog > 10) {
                        watchDog = 0;
                        debugInform += String.format("Timeout: %d\n", monitorStage);
                        switch (monitorStage) {
                            // A poll timeout uses the BLE dialog, so pressing continue calls
                            // restoreService, and the timer restarts only when
                            // updateConnectionState reports a connection.
                            case 1:
                                showBleErrorDialog(getString(R.string.error_nfc_issue));
                                rollbackLastStage();
                                break;
                            case 2:
                                showAlertDialog(getString(R.string.error_camera_issue));
                                rollbackLastStage();
                                break;
                            case 3:
                                showAlertDialog(getString(R.string.error_network_issue));
                                rollbackLastStage();
                                break;
                            default:
                                showAlertDialog(getString(R.string.error_unknown_issue));
                                rollbackLastStage();
                                break;
                        }
                    }
                }

                // The poll seconds are checked after the watchdog. A rollback to 415, 475 or 535
                // therefore reaches its poll five ticks later.
                switch (timeCounter) {
                    //7, 8, 9 minutes
                    case 420:
                    case 480:
                    case 540:
                        debugInform += String.format("Begin to poll NFC (%d): ", timeCounter);
                        Log.d(TAG, "Begin to poll NFC...");
                        if (isConnected) {
                            if (!pollNFC()) {
                                debugInform += String.format("Fail.\n");
                                Log.d(TAG, "Fail.");
                                showBleErrorDialog(getString(R.string.error_ble_disconnected));
                                rollbackLastStage();
                            }
                            else {
                                debugInform += String.format("Send command.\n");
                                Log.d(TAG, "Send command.");
                                // Arms the watchdog for stage 1. displayData then moves the stage
                                // on when the 'P' reply arrives.
                                isWatchDogEnabled = true;
                                watchDog = 0;
                                monitorStage = 1;
                            }
                        }
                        else {
                            debugInform += String.format("No connection\n");
                            Log.d(TAG, "No connection.");
                            showBleErrorDialog(getString(R.string.error_ble_disconnected));
                            rollbackLastStage();
                        }
                        break;
                    // Ten minutes is the hard limit. The test ends with result 2 whatever the
                    // stage, and cancelling the Timer from inside its own task is allowed.
                    case 600:
                        // force end test record
                        testTimer.cancel();
                        Singleton.getInstance().setTestResult(2);
                        startActivity(new Intent(getActivity(), TestResultActivity.class));
                        getActivity().finish();
                        break;
                }

                // Posting to the view's queue moves the update onto the main thread. The view
                // model turns the count into the text that onViewCreated observes.
                txtTestTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        detectingViewModel.updateTimeCount(timeCounter);
                    }
                });
            }
        }, 100, 1000);
    }

    /**
     * Safe to call from any thread because the toast is shown on the UI thread. It does nothing
     * when the fragment has no activity.
     */
    private void showToast(String message) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds the dialog directly, so it must be called on the UI thread. Continue closes the whole
     * activity.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setTitle(R.string.title_warning);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cancels the timer first, so the clock and watchdog pause while the dialog is up. testTimer
     * must already exist. Continue starts a fresh timer from the current, possibly rolled-back,
     * timeCounter.
     */
    private void showAlertDialog(final String message) {
        debugInform += String.format("Show Alert Dialog: %s\n", message);
        testTimer.cancel();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message).setTitle(R.string.title_warning);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startTimerTask();
                    }
                });
                // create or show can throw once the activity is going away. The error is only
                // logged, and the timer then stays stopped.
                try {
                    alertDialog = builder.create();
                    alertDialog.show();
                }
                catch (Exception ex) {
                    Log.d(TAG, "showAlertDialog: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Like showAlertDialog, but continue asks the base class to restore the BLE service instead of
     * restarting the timer. The dialog is kept in bleErrorDialog so that a reconnect can close it.
     */
    private void showBleErrorDialog(final String message) {
        debugInform += String.format("Show Error Dialog: %s\n", message);
        testTimer.cancel();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message).setTitle(R.string.title_warning);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // timer task restarts in updateConnectionState once connected
                        restoreService();
                    }
                });
                try {
                    bleErrorDialog = builder.create();
                    bleErrorDialog.show();
                }
                catch (Exception ex) {
                    Log.d(TAG, "showErrorDialog: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Called on reconnect. The reference is cleared so that a later disconnect creates a new
     * dialog.
     */
    private void hideBleErrorDialog() {
        if (bleErrorDialog != null && bleErrorDialog.isShowing()) {
            bleErrorDialog.hide();
            bleErrorDialog.dismiss();
            bleErrorDialog = null;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_normal_mode_microchip, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        detectingViewModel = new ViewModelProvider(this).get(DetectingViewModel.class);

        // Permission is only checked here, not requested. Without it the camera is never bound.
        if (allPermissionsGranted()) {
            startCamera();
        }

        //show clickable text
        String textShow = getString(R.string.hint_cassette_position);
        String targetShow = getString(R.string.link_see_correct_position);

        // indexOf returns -1 when the link text is missing. The check iStart > 0 also skips a
        // match at index 0, so the span is applied only when other text comes before the link.
        int iStart = textShow.indexOf(targetShow);

        SpannableString ss = new SpannableString(textShow);
        // The span only restyles the link text. Underline is removed here, and the tap highlight
        // is made transparent below.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//no underline text
            }
        };
        if (iStart > 0) {
            ss.setSpan(clickableSpan, iStart, iStart + targetShow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        hintCassettePosition = view.findViewById(R.id.hintCassettePosition);
        hintCassettePosition.setText(ss);
        hintCassettePosition.setMovementMethod(LinkMovementMethod.getInstance());
        hintCassettePosition.setHighlightColor(Color.TRANSPARENT);

        txtTestTimer = view.findViewById(R.id.txtTestTimer);
        // Observing with the view lifecycle owner stops updates once the view is destroyed, even
        // if the fragment lives on.
        detectingViewModel.getTimeCounter().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                txtTestTimer.setText(s);
            }
        });

        txtTestId = view.findViewById(R.id.txtTestId);
        txtTestId.setText(Singleton.getInstance().getTestId());

        // Shows the moment the view was created as the test time, in long date and medium time
        // format.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.LONG, DateFormat.MEDIUM);
        txtTestTime = view.findViewById(R.id.txtTestTime);
        txtTestTime.setText(dateFormat.format(new Date()));

        btnAbort = view.findViewById(R.id.btnAbort);
        btnAbort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // testTimer is null until the first connection, hence the check.
                if (testTimer != null) {
                    testTimer.cancel();
                }
                getActivity().finish();
            }
        });

        // Single thread for capture callbacks. takePicture uses it, and onDestroy shuts it down.
        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        if (testTimer != null) {
            testTimer.cancel();
        }
        cameraExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void updateConnectionState(final boolean isConnected) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    startTimerTask();
                    hideBleErrorDialog();
                }
                else {
                    if (isActive) {
                        showBleErrorDialog(getString(R.string.error_ble_disconnected));
                    }
                }
            }
        });
    }

    @Override
    protected void startUp() {
        // The 'A' reply to this request is only logged in displayData.
        authorize("2");
    }

    @Override
    protected void displayData(byte[] data) {
        if (data != null) {
            NordicUartResponse response = new NordicUartResponse(data);

            byte[] arg = response.getArgs();

            switch (response.getCmd()) {

                // authorize response
                case 'A':
                    Log.d(TAG, "Authorize successfully.");
                    break;
                // poll cassette response
                case 'P':

                    // The argument bytes are decoded with the platform default charset. A single
                    // "T" means the cassette poll timed out, and any other text is taken as the
                    // test id.
                    String msg = new String(arg);
                    String charT = "T";

                    if (msg.equals(charT)) {
                        // A fixed id of zeros replaces any earlier one, and the rollback makes the
                        // same poll repeat.
                        Singleton.getInstance().setTestId("000000000");
                        debugInform += String.format("Timeout for polling NFC\n");
                        showAlertDialog(getString(R.string.error_cassette_not_found));
                        rollbackLastStage();
                    } else {
                        Singleton.getInstance().setTestId(msg);
                        debugInform += String.format("Take a picture\n");
                        Log.d(TAG, "Take a picture.");
                        // Moves to stage 2 with a fresh watchdog window. If the capture never
                        // reports back, the watchdog raises the camera error.
                        watchDog = 0;
                        monitorStage = 2;
                        takePicture();
                    }
                    txtTestId.setText(Singleton.getInstance().getTestId());
                    break;
            }
        }
    }

    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds only the ImageCapture use case, with no on-screen preview. unbindAll first keeps a
     * repeated bind from clashing with an earlier one.
     */
    private void bindPreview(ProcessCameraProvider cameraProvider) {
        imageCapture =
                new ImageCapture.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).build();

        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        try {
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(getActivity(), cameraSelector, imageCapture);
        } catch (Exception e) {
            Log.e(TAG, "Use case binding failed", e);
        }
    }

    private void startCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());

        // The listener runs on the main thread once the provider is ready. Failures are swallowed,
        // leaving imageCapture null.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // errors are ignored
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    protected void takePicture() {
        // Returning quietly leaves stage 2 to the watchdog, which shows the camera error after
        // about 11 seconds.
        if (imageCapture == null) {
            return;
        }
        imageCapture.takePicture(cameraExecutor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                super.onCaptureSuccess(image);
                Log.d(TAG, "Image Available.");
                debugInform += String.format("Image Available.\n");

                // With the default capture format, plane 0 holds the whole compressed JPEG, so its
                // remaining bytes decode into one bitmap.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                int capacity = buffer.remaining();
                byte[]bytes = new byte[capacity];
                buffer.get(bytes);

                //construct a bitmap corresponding to an entire coded image data array
                Bitmap sample = BitmapFactory.decodeByteArray(bytes, 0, capacity);

                Matrix matrix = new Matrix();
                matrix.postRotate(90);

                Rect cropRect = Singleton.getInstance().getCropRect();
                Bitmap bitmap = null;
                // A landscape frame is cropped and rotated 90 degrees, so the crop rect is mapped
                // across. For example, with a 4000x3000 frame and a rect of left 100, top 200,
                // right 600, bottom 900, the region is x 200, y 3000-600=2400, size 700x500. It
                // comes out as 500x700, which matches the rect.
                if (sample.getWidth() > sample.getHeight()) {
                    bitmap = Bitmap.createBitmap(sample, cropRect.top, sample.getHeight() - cropRect.right, cropRect.height(), cropRect.width(), matrix, true);
                }
                else {
                    // A portrait frame is cropped with the rect as given and not rotated.
                    bitmap = Bitmap.createBitmap(sample, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                }

                // The file is named after the test id, so each of the three captures overwrites
                // the same file.
                File photoFile = new File(getActivity().getExternalFilesDir(null),
                        Singleton.getInstance().getTestId() + ".jpg");

                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(photoFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    // close the image and the output stream
                    image.close();
                    if (null != output) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }

                // Stage 3 starts before the upload, so the watchdog covers a server that never
                // answers.
                watchDog = 0;
                monitorStage = 3;
                AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
                // imageIndex tells the server which of the three images this is. mResultCallBack
                // finishes the stage.
                accountWs.uploadImageAuth(Singleton.getInstance().getTestId(), Singleton.getInstance().getTestRecordId(), photoFile, imageIndex, mResultCallBack);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // Only logs. The missing result is then caught by the stage 2 watchdog.
                Log.e(TAG, "Photo capture failed: ${exc.message}", exception);
            }
        });
    }

    /**
     * Server code 0 maps to positive (1), code 1 to negative (0), and anything else to invalid
     * (-1). A non-numeric code makes Integer.parseInt throw NumberFormatException.
     */
    private void analyzeResult(String result, String message) {
        debugInform += String.format("retCode: %s\n", result);
        // This local shadows the field, so the log below reads this.finalResult explicitly.
        int finalResult = -1;
        final int positive = 1;
        final int negative = 0;
        int retCode = Integer.parseInt(result);
        switch (retCode) {
            case 0:
                finalResult = positive;
                break;
            case 1:
                finalResult = negative;
                break;
            default:
                finalResult = -1;
                break;
        }

        // The index moves on only after a verdict, so a rollback during a stage repeats the same
        // image. At index 2 it stays put.
        switch (imageIndex) {
            case 0:
                processResult1(finalResult);
                imageIndex = 1;
                break;
            case 1:
                processResult2(finalResult);
                imageIndex = 2;
                break;
            case 2:
                processResult3(finalResult);
                break;
            default:
                imageIndex = 0;
                break;
        }

        debugInform += String.format("Current final result: %d\n", this.finalResult);
        // Once the verdict is stored in the Singleton, the clock stops and the result screen
        // replaces this activity.
        if (isFinalResult) {
            testTimer.cancel();
            startActivity(new Intent(getActivity(), TestResultActivity.class));
            getActivity().finish();
        }
    }

    //in case of any error, go back to the last stage
    private void rollbackLastStage() {
        switch (imageIndex) {
            case 0:
                timeCounter = 415;
                break;
            case 1:
                timeCounter = 475;
                break;
            case 2:
                timeCounter = 535;
                break;
            default:
                timeCounter = 415;
                imageIndex = 0;
                finalResult = 0;
                break;
        }
    }

    /**
     * A valid verdict becomes the first digit. An invalid one only raises invalidCount and leaves
     * finalResult at 0.
     */
    private void processResult1(int result) {
        Log.d(TAG, "Process image 1.");
        switch (result) {
            case 0:
            case 1:
                finalResult = result;
                break;
            default:
                invalidCount += 1;
                break;
        }
    }

    /**
     * Appends the second verdict as a digit. For example, 1 then 0 gives 1*10+0=10.
     */
    private void processResult2(int result) {
        Log.d(TAG, "Process image 2.");
        switch (result) {
            case 0:
            case 1:
                finalResult *= 10;
                finalResult += result;
                break;
            default:
                invalidCount += 1;
                // Two invalid images can only mean the first image was invalid too. With just this
                // one invalid, it returns undecided and a third image is taken.
                if (invalidCount >= 2) {
                    Log.d(TAG, "Result: Invalid");
                    Singleton.getInstance().setTestResult(-1);
                    isFinalResult = true;
                }
                return;
        }

        // Two matching results decide. 0 and 0 gives 0, negative; 1 and 1 gives 11, positive. A
        // mixed pair (10 or 1) needs a third image. An invalid first image also leaves 0, so 0
        // decides only when no image was invalid.
        switch (finalResult) {
            case 0:
                if (invalidCount > 0) {
                    break;
                }
                Log.d(TAG, "Result: Negative");
                Singleton.getInstance().setTestResult(0);
                isFinalResult = true;
                break;
            case 11:
                Log.d(TAG, "Result: Positive");
                Singleton.getInstance().setTestResult(1);
                isFinalResult = true;
                break;
            default:
                break;
        }
    }

    /**
     * Appends the third verdict, so a pattern of three valid digits becomes a number such as 101.
     */
    private void processResult3(int result) {
        Log.d(TAG, "Process image 3.");
        switch (result) {
            case 0:
            case 1:
                finalResult *= 10;
                finalResult += result;
                break;
            default:
                invalidCount += 1;
                // If this is the only invalid image, it returns without setting isFinalResult.
                if (invalidCount >= 2) {
                    Log.d(TAG, "Result: Invalid");
                    Singleton.getInstance().setTestResult(-1);
                    isFinalResult = true;
                }
                return;
        }

        // Leading zero digits are lost. So 0,1,0 gives 10 and 1,0,0 gives 100, both negative;
        // 1,0,1 gives 101 and 0,1,1 gives 11, both positive. Two 0s around one invalid image give
        // 0, negative. Any other pattern, such as an invalid image followed by 0 then 1, is invalid.
        switch (finalResult) {
            case 0:
            case 10:
                Log.d(TAG, "Result: Negative");
                Singleton.getInstance().setTestResult(0);
                break;
            case 100:
                Log.d(TAG, "Result: Negative");
                Singleton.getInstance().setTestResult(0);
                break;
            case 101:
                Log.d(TAG, "Result: Positive");
                Singleton.getInstance().setTestResult(1);
                break;
            case 11:
                Log.d(TAG, "Result: Positive");
                Singleton.getInstance().setTestResult(1);
                break;
            default:
                Log.d(TAG, "Result: Invalid");
                Singleton.getInstance().setTestResult(-1);
                break;
        }
        // Every valid third verdict ends the test, including the invalid outcomes from the default
        // case.
        isFinalResult = true;
    }
}
