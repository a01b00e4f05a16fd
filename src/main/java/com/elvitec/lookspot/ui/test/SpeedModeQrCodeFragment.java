/*
 * Runs a timed three-shot test over a connected BLE reader and the back camera. A one-second Timer
 * drives the sequence: at fixed ticks it asks the reader to poll NFC, each poll reply triggers a
 * photo, and the cropped photo is saved and uploaded. Each upload's return code is folded into a
 * combined verdict, which is stored in Singleton before TestResultActivity is opened. The timer
 * thread, the BLE callback, the camera executor and the upload callback all share monitorStage and
 * watchDog; a watchdog rewinds the schedule when a stage makes no progress.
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
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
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

public class SpeedModeQrCodeFragment extends BleBaseFragment {

    private static final String TAG = SpeedModeQrCodeFragment.class.getSimpleName();

    /**
     * Checked by allPermissionsGranted; the camera is bound only when every entry here is already
     * granted.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Stays null until the camera provider future completes and bindPreview runs; takePicture
     * returns without capturing while it is null, and the stage-2 watchdog then fires.
     */
    private ImageCapture imageCapture = null;

    private ExecutorService cameraExecutor;

    /**
     * A java.util.Timer cannot be rescheduled after cancel(), so startTimerTask always creates a
     * new one.
     */
    private Timer testTimer;

    /**
     * Seconds since the timer started: polls fire at 5, 25 and 45, and 90 ends the test.
     * rollbackLastStage rewinds it so that a failed image's poll runs again.
     */
    private int timeCounter = 0;

    private Button btnAbort;

    private AlertDialog alertDialog;

    private AlertDialog bleErrorDialog;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    private TextView txtTestTimer, txtTestId, txtTestTime;

    private DetectingViewModel detectingViewModel;

    private int imageIndex = 0;//Index of the image being processed: 0-First 1-Second 2-Last

    /**
     * Volatile because the timer thread, the BLE data callback, the camera executor and the upload
     * callback each read or write it.
     */
    private volatile int monitorStage = 0;//0-Idle 1-Waiting for NFC polling 2-Capturing image 3-Uploading image

    private volatile boolean isWatchDogEnabled = false;

    /**
     * Ticks since the current stage last made progress; every stage change resets it to 0.
     */
    private volatile int watchDog = 0;

    /**
     * Counts upload results that were neither 0 nor 1; two of them end the test with -1.
     */
    private int invalidCount = 0;

    /**
     * Per-image results packed as decimal digits, first image leftmost: results 1, 0, 1 give 101,
     * and results 0, 1 give 1.
     */
    private int finalResult = 0;

    /**
     * Set by processResult2 or processResult3 once Singleton holds a verdict; analyzeResult then
     * leaves the screen.
     */
    private boolean isFinalResult = false;

    private TextView hintCassettePosition;

    /**
     * First tick after 100 ms, then one every second on the Timer's own thread, so view updates go
     * through post.
     */
    private void startTimerTask() {
        // A reconnect can come while a clock still runs; only one may tick.
        if (testTimer != null) {
            testTimer.cancel();
        }
        testTimer = new Timer();
        testTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeCounter++;
                if (isWatchDogEnabled) {
                    // The watchdog fires when watchDog reaches 11, i.e. about 11 seconds without
                    // progress. Each dialog cancels the timer and the rollback rewinds timeCounter
                    // for the resumed run.
                    watchDog++;
                    if (watchDog > 10) {
                        watchDog = 0;
                        // Stage 1 uses the BLE dialog, whose button calls restoreService instead
                        // of restarting the timer directly.
                        switch (monitorStage) {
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
                        }//end switch
                    }
                }
                // Ticks 5, 25 and 45 start image 0, 1 and 2 respectively, leaving 20 seconds for
                // each capture and upload.
                switch (timeCounter) {
                    case 5:
                    case 25:
                    case 45:
                        Log.d(TAG, "Begin to poll NFC...");
                        if (isConnected) {
                            if (pollNFC()) {
                                Log.d(TAG, "Send command.");
                                // From here, watchDog must be reset by the 'P' reply in
                                // displayData within 11 ticks.
                                isWatchDogEnabled = true;
                                watchDog = 0;
                                monitorStage = 1;
                            } else {
                                Log.d(TAG, "Fail.");
                                showBleErrorDialog(getString(R.string.error_ble_disconnected));
                                rollbackLastStage();
                            }
                        } else {
                            Log.d(TAG, "No connection.");
                            showBleErrorDialog(getString(R.string.error_ble_disconnected));
                            rollbackLastStage();
                        }
                        break;
                    // Reaching 90 without a verdict from analyzeResult records result 2.
                    case 90:
                        testTimer.cancel();
                        Singleton.getInstance().setTestResult(2);
                        startActivity(new Intent(getActivity(), TestResultActivity.class));
                        getActivity().finish();
                        break;
                }

                // The counter is read again on the UI thread, so the shown value may already
                // include a later tick or a rollback.
                txtTestTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        detectingViewModel.updateTimeCount(timeCounter);
                    }
                });
            }
        }, 100, 1000);
    }//end startTimerTask

    /**
     * Does nothing when the fragment is not attached, because getActivity() is then null.
     */
    private void showToast(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Not cancelable, so the timer stays stopped until Continue is pressed. Continue starts a new
     * timer from the current timeCounter, which the caller has usually just rewound.
     */
    private void showAlertDialog(String message) {
        testTimer.cancel();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message)
                        .setTitle(R.string.title_warning);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startTimerTask();
                    }
                });

                try {
                    alertDialog = builder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    Log.d(TAG, "showAlertDialog: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Continue calls restoreService rather than restarting the timer; the timer restarts when
     * updateConnectionState reports connected.
     */
    private void showBleErrorDialog(String message) {
        testTimer.cancel();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message)
                        .setTitle(R.string.title_warning);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        restoreService();
                    }
                });

                try {
                    bleErrorDialog = builder.create();
                    bleErrorDialog.show();
                } catch (Exception e) {
                    Log.d(TAG, "showErrorDialog: " + e.getMessage());
                }
            }
        });
    }//end showBleErrorDialog

    /**
     * Only acts on a dialog that is still showing, and clears the reference so the next error
     * builds a fresh one.
     */
    private void hideBleErrorDialog() {
        if (bleErrorDialog != null && bleErrorDialog.isShowing()) {
            bleErrorDialog.hide();
            bleErrorDialog.dismiss();
            bleErrorDialog = null;
        }//end if
    }//end hideBleErrorDialog

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed_mode_qr_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoped to this fragment, so the time text survives view recreation but not the fragment
        // itself.
        detectingViewModel = new ViewModelProvider(this).get(DetectingViewModel.class);

        // When the permission is missing, imageCapture stays null and every capture is skipped.
        if (allPermissionsGranted()) {
            startCamera();
        }//end if

        txtTestTimer = view.findViewById(R.id.txtTestTimer);
        // Bound to the view lifecycle so that updates stop once the view is destroyed.
        detectingViewModel.getTimeCounter()
                .observe(getViewLifecycleOwner(), new Observer<String>() {
                    @Override
                    public void onChanged(String s) {
                        txtTestTimer.setText(s);
                    }
                });

        txtTestId = view.findViewById(R.id.txtTestId);
        txtTestId.setText(Singleton.getInstance().getTestId());
        // Shows the moment the view was created, not the moment the timer starts.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        txtTestTime = view.findViewById(R.id.txtTestTime);
        txtTestTime.setText(dateFormat.format(new Date()));

        // Leaves without storing any result in Singleton; the null check covers a connection that
        // never came up.
        btnAbort = view.findViewById(R.id.btnAbort);
        btnAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (testTimer != null) {
                    testTimer.cancel();
                }
                getActivity().finish();
            }
        });

        // A single thread receives the capture callbacks, so at most one image is decoded and
        // saved at a time.
        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        if (testTimer != null) {
            testTimer.cancel();
        }
        // Stops the capture thread; a capture still in flight may finish after this point.
        cameraExecutor.shutdown();
        super.onDestroy();
    }//end onDestroy

    @Override
    protected void updateConnectionState(final boolean connected) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    startTimerTask();
                    hideBleErrorDialog();
                } else {
                    if (isActive) {
                        showBleErrorDialog(getString(R.string.error_ble_disconnected));
                    }//end if
                }//end if
            }
        });
    }//end updateConnectionState

    @Override
    protected void startUp() {
        authorize("2");
    }

    @Override
    protected void displayData(byte[] data) {
        if (data != null) {
            final NordicUartResponse nordicUartResponse = new NordicUartResponse(data);
            byte[] args = nordicUartResponse.getArgs();
            String id;
            switch (nordicUartResponse.getCmd()) {
                case 'A': // authorize response
                    Log.d(TAG, "Authorize successfully.");
                    break;
                case 'P': // NFC polling response
                    id = new String(args);
                    // A "T" reply keeps the previous test id, so the image file name and the
                    // upload reuse that id.
                    if (id.equals("T")) {
                        Log.d(TAG, "Timeout for polling NFC\n");
                    } else {
                        Log.d(TAG, "Get Id - " + id + "\n");
                        Singleton.getInstance().setTestId(id);
                    }//end if
                    Log.d(TAG, "Take a picture.");
                    watchDog = 0;
                    // The watchdog now guards the capture stage; the upload callback or
                    // onCaptureSuccess must move it on within 11 ticks.
                    monitorStage = 2;
                    takePicture();
                    txtTestId.setText(Singleton.getInstance().getTestId());
                    break;
            }//end switch
        }//end if
    }

    /**
     * Returns false on the first permission that is not granted.
     */
    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }//end for
        return true;
    }

    /**
     * Binds only the capture use case, with no preview surface, at a 4:3 target ratio. A binding
     * failure is only logged, and imageCapture is then already assigned.
     */
    private void bindPreview(ProcessCameraProvider cameraProvider) {
        imageCapture = new ImageCapture.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build();

        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        try {
            // Unbind use cases before rebinding
            cameraProvider.unbindAll();

            // Bind use cases to camera
            cameraProvider.bindToLifecycle(getActivity(), cameraSelector, imageCapture);

        } catch (Exception exc) {
            Log.e(TAG, "Use case binding failed", exc);
        }
    }

    private void startCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
        // The listener runs on the main thread, where CameraX requires bindToLifecycle to be
        // called.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    /**
     * Copied to a local so that the null check and the capture use the same instance.
     */
    private void takePicture() {
        ImageCapture imageCapture = this.imageCapture;

        if (imageCapture == null)
            return;

        imageCapture.takePicture(cameraExecutor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                super.onCaptureSuccess(image);
                Log.d(TAG, "Image Available.");
                // With ImageCapture's default JPEG output, plane 0 holds the whole encoded file,
                // so BitmapFactory can decode it directly.
                ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[byteBuffer.remaining()];
                byteBuffer.get(bytes);
                Bitmap bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Rect rect = Singleton.getInstance().getCropRect();
                // The crop rect is in upright (portrait) coordinates. On a landscape frame it is
                // mapped back before rotating 90 degrees: a 4000x3000 frame with rect left 100,
                // top 200, right 500, bottom 400 takes x=200, y=3000-500=2500, width 200, height
                // 400, and the rotation turns that into 400x200, matching rect.width() by
                // rect.height().
                if (bitmapImage.getWidth() > bitmapImage.getHeight()) {
                    bitmapImage = Bitmap.createBitmap(bitmapImage, rect.top, bitmapImage.getHeight() - rect.right, rect.height(), rect.width(), matrix, true);
                } else {
                    bitmapImage = Bitmap.createBitmap(bitmapImage, rect.left, rect.top, rect.width(), rect.height());
                }//end if
                FileOutputStream fileOutputStream = null;
                File baseDir = getActivity().getExternalFilesDir(null);
                // Each test id gets one file, so a repeated capture for the same id overwrites the
                // earlier image.
                File file = new File(baseDir, Singleton.getInstance().getTestId() + ".jpg");
                try {
                    // Rejects ids that would resolve outside the app's external files directory,
                    // for example through "..".
                    if (!isInsideDirectory(baseDir, file)) {
                        throw new IOException("Image path outside files directory: " + file.getPath());
                    }//end if
                    fileOutputStream = new FileOutputStream(file);
                    bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    // Closing the ImageProxy in finally releases the camera buffer even when
                    // saving fails.
                    image.close();
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }//end try-finally
                watchDog = 0;
                // Stage 3 now waits for mResultCallBack; imageIndex tells the server which of the
                // three images this is.
                monitorStage = 3;
                AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
                accountWs.uploadImageAuth(Singleton.getInstance().getTestId(), Singleton.getInstance().getTestRecordId(), file, imageIndex, mResultCallBack);
            }//end onCaptureSuccess

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // Only logs; the stage stays 2, so the watchdog later shows the camera dialog and
                // rolls back.
                Log.e(TAG, "Photo capture failed: ${exc.message}", exception);
            }//end onError
        });
    }//end takePicture

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator keeps
     * a sibling such as "/x/files2/a.jpg" from matching "/x/files". A null base falls back to the
     * working directory.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Return code 0 maps to 1 and 1 maps to 0; any other number maps to -1, which the
     * processResult methods count as invalid.
     */
    private void analyzeResult(String returnCode, String returnMessage) {
        int result = -1;
        switch (Integer.parseInt(returnCode)) {
            case 0:
                result = 1;
                break;
            case 1:
                result = 0;
                break;
        }
        // Advances imageIndex so that the next poll tick uploads the next image; once it is past
        // 2, the default branch starts over at 0.
        switch (imageIndex) {
            case 0:
                processResult1(result);
                imageIndex = 1;
                break;
            case 1:
                processResult2(result);
                imageIndex = 2;
                break;
            case 2:
                processResult3(result);
                imageIndex = 3;
                break;
            default:
                imageIndex = 0;
                break;
        }//end switch
        // A verdict cancels the timer here, so the tick-90 timeout can no longer overwrite it.
        if (isFinalResult) {
            testTimer.cancel();
            startActivity(new Intent(getActivity(), TestResultActivity.class));
            getActivity().finish();
        }//end if
    }

    /**
     * Rewinds the clock to three ticks before the current image's poll tick (2, 22 or 42), so the
     * poll repeats on the third tick after the timer resumes. Past the last image, the whole run
     * restarts from 0.
     */
    private void rollbackLastStage() {
        switch (imageIndex) {
            case 0:
                timeCounter = 2;
                break;
            case 1:
                timeCounter = 22;
                break;
            case 2:
                timeCounter = 42;
                break;
            default:
                imageIndex = 0;
                timeCounter = 0;
                finalResult = 0;
                break;
        }//end switch
    }

    /**
     * The first valid result becomes the leading digit; an invalid one leaves finalResult at 0.
     */
    private void processResult1(int result) {
        switch (result) {
            case 0:
            case 1:
                finalResult = result;
                break;
            default:
                invalidCount++;
                break;
        }//end switch
    }

    /**
     * Two equal results decide early: 00 gives 0 only when nothing was invalid, and 11 gives 1.
     * Mixed pairs (01, 10) wait for the third image. After an invalid first result, finalResult
     * holds just this digit.
     */
    private void processResult2(int result) {
        switch (result) {
            case 0:
            case 1:
                finalResult = finalResult * 10 + result;
                switch (finalResult) {
                    case 0:
                        if (invalidCount == 0) {
                            Singleton.getInstance().setTestResult(0);
                            isFinalResult = true;
                        }//end if
                        break;
                    case 11:
                        Singleton.getInstance().setTestResult(1);
                        isFinalResult = true;
                }//end switch
                break;
            default:
                invalidCount++;
                // Two invalid results, here or in processResult3, end the test with -1.
                if (invalidCount >= 2) {
                    Singleton.getInstance().setTestResult(-1);
                    isFinalResult = true;
                }//end if
                break;
        }//end switch
    }//end processResult2

    /**
     * Every valid third result ends the test. The packed values 0, 1, 10 and 100 give 0; 11, 101
     * and 110 give 1; any other value, such as 111, gives -1.
     */
    private void processResult3(int result) {
        switch (result) {
            case 0:
            case 1:
                finalResult = finalResult * 10 + result;
                switch (finalResult) {
                    case 0:
                    case 1:
                    case 10:
                    case 100:
                        Singleton.getInstance().setTestResult(0);
                        isFinalResult = true;
                        break;
                    case 11:
                    case 101:
                    case 110:
                        Singleton.getInstance().setTestResult(1);
                        isFinalResult = true;
                        break;
                    default:
                        Singleton.getInstance().setTestResult(-1);
                        isFinalResult = true;
                        break;
                }
                break;
            default:
                invalidCount++;
                if (invalidCount >= 2) {
                    Singleton.getInstance().setTestResult(-1);
                    isFinalResult = true;
                }//end if
                break;
        }//end switch
    }//end processResult3

    /**
     * Every outcome turns off the watchdog. A failure or network error shows a dialog and rewinds
     * the clock, so the same imageIndex is captured and uploaded again.
     */
    private final AccountWs.ResultCallback mResultCallBack = new AccountWs.ResultCallback() {
        @Override
        public void onSuccessed(CommonResult result) {
            // The cast relies on uploadImageAuth delivering an UploadImageResult to this callback.
            UploadImageResult uploadImageResult = (UploadImageResult) result;
            String returnCode = uploadImageResult.getRetCode();
            String returnMessage = uploadImageResult.getMessage();
            analyzeResult(returnCode, returnMessage);
            isWatchDogEnabled = false;
        }//end onSuccessed

        @Override
        public void onFailed(CommonResult result) {
            showAlertDialog(getString(R.string.error_service_issue));
            rollbackLastStage();
            isWatchDogEnabled = false;
        }//end onFailed

        @Override
        public void onError(String e) {
            showAlertDialog(getString(R.string.error_network_issue));
            rollbackLastStage();
            isWatchDogEnabled = false;
        }//end onError
    };//end mResultCallBack
}//end SpeedModeQrCodeFragment
