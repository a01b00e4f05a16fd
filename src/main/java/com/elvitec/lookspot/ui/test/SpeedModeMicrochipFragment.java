/*
 * Runs a timed cassette test: once the BLE reader connects, a one-second clock polls the reader at
 * ticks 5, 25 and 45. Each 'P' reply that carries a test id triggers a back-camera capture, and
 * the cropped JPEG is saved under that id and uploaded. Each upload answer is folded into a
 * running verdict, which is stored in the Singleton as test result 0, 1 or -1, or 2 when tick 90
 * comes first, before TestResultActivity opens. While a step is pending, a watchdog counts ticks;
 * after eleven without progress it shows a dialog for the stuck stage and rewinds the clock to
 * just before the current poll. The timer thread, the camera executor, the BLE callbacks and the
 * UI thread all share these fields, so the stage and watchdog fields are volatile.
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

public class SpeedModeMicrochipFragment extends BleBaseFragment {
    private static final String TAG = SpeedModeMicrochipFragment.class.getSimpleName();

    private final String[] REQUIRED_PERMISSIONS = new String[] { Manifest.permission.CAMERA };
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ExecutorService cameraExecutor;
    /**
     * Null until the camera provider is bound; takePicture does nothing while it is null.
     */
    private ImageCapture imageCapture = null;

    private DetectingViewModel detectingViewModel;
    private TextView txtTestTimer;
    private TextView txtTestId;
    private TextView txtTestTime;
    private TextView hintCassettePosition;
    private Button btnAbort;
    private Timer testTimer;
    private AlertDialog alertDialog;
    private AlertDialog bleErrorDialog;

    /**
     * Ticks since the clock first started, one per second. It is not reset when a new timer
     * starts, and rollbackLastStage rewinds it so that the next poll tick comes three ticks later.
     */
    private int timeCounter = 0;
    /**
     * Which of up to three capture rounds is in progress (0, 1, 2). analyzeResult advances it
     * after each upload answer, and 3 means all rounds are used.
     */
    private int imageIndex = 0;
    /**
     * Pending step the watchdog reports on: 1 after an NFC poll is sent, 2 while a picture is
     * taken, 3 while an upload runs. The BLE, camera and timer threads all write or read it.
     */
    private volatile int monitorStage = 0;
    private volatile boolean isWatchDogEnabled = false;
    /**
     * Ticks since the pending step last made progress; it is reset at each stage change, and the
     * watchdog fires once it exceeds 10.
     */
    private volatile int watchDog = 0;
    /**
     * Count of upload answers whose code was neither 0 nor 1; two of them end the test with result
     * -1.
     */
    private int invalidCount = 0;
    /**
     * Valid readings packed as decimal digits in capture order, e.g. readings 1 then 0 give 10,
     * and a third 1 gives 101.
     */
    private int finalResult = 0;
    /**
     * Set once a verdict is stored in the Singleton; analyzeResult then opens the result screen.
     */
    private boolean isFinalResult = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_speed_mode_microchip, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        detectingViewModel = new ViewModelProvider(this).get(DetectingViewModel.class);
        // Without the camera permission the camera is never bound, so imageCapture stays null and
        // every capture is skipped.
        if(allPermissionsGranted()) {
            startCamera();
        }

        txtTestTimer = view.findViewById(R.id.txtTestTimer);
        // The ViewModel turns the tick count posted by the timer into the text shown here.
        detectingViewModel.getTimeCounter().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                txtTestTimer.setText(s);
            }
        });

        txtTestId = view.findViewById(R.id.txtTestId);
        txtTestId.setText(Singleton.getInstance().getTestId());

        // Start time of the test, shown with a long date and a medium time.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        txtTestTime = view.findViewById(R.id.txtTestTime);
        txtTestTime.setText(dateFormat.format(new Date()));

        btnAbort = view.findViewById(R.id.btnAbort);
        btnAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelled first so a pending tick cannot act after the activity finishes. There is
                // no timer before the reader first connects.
                if (testTimer != null) {
                    testTimer.cancel();
                }
                getActivity().finish();
            }
        });

        // Single thread on which the capture callbacks run; onDestroy shuts it down.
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

    /**
     * On connect the clock is started again and any disconnect dialog is closed. On disconnect the
     * dialog appears only while isActive is set.
     */
    @Override
    protected void updateConnectionState(boolean connected) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(connected) {
                    startTimerTask();
                    hideBleErrorDialog();
                } else {
                    if(isActive) {
                        showBleErrorDialog(getString(R.string.error_ble_disconnected));
                    }
                }
            }
        });
    }

    @Override
    protected void startUp() {
        // Asks the reader for authorization; the reply comes back as command 'A' in displayData,
        // which only logs it.
        authorize("2");
    }

    @Override
    protected void displayData(byte[] value) {
        if(value != null) {
            NordicUartResponse bleResponse = new NordicUartResponse(value);
            byte[] data = bleResponse.getArgs();
            switch(bleResponse.getCmd()) {
                case 'A':
                    Log.d(TAG, "Authorize successfully.");
                    break;
                case 'P':
                    // Arguments are decoded with the platform default charset. The single text T
                    // means no cassette was found, and any other text is taken as the test id.
                    String testId = new String(data);
                    if(testId.equals("T")) {
                        // The stored id becomes nine zeros, and the clock is rewound so the same
                        // poll repeats after Continue is pressed.
                        Singleton.getInstance().setTestId("000000000");
                        showAlertDialog(getString(R.string.error_cassette_not_found));
                        rollbackLastStage();
                    } else {
                        Singleton.getInstance().setTestId(testId);
                        Log.d(TAG, "Take a picture.");
                        // Reaching the picture step counts as progress, so the watchdog starts
                        // over for stage 2.
                        watchDog = 0;
                        monitorStage = 2;
                        takePicture();
                    }

                    // Shown in both branches, so a missing cassette displays the nine zeros.
                    txtTestId.setText(Singleton.getInstance().getTestId());
                    break;
            }
        }
    }

    /**
     * Starts a clock on a Timer thread with the first tick after 100 ms and one tick per second.
     * Each tick runs the watchdog, then acts on ticks 5, 25, 45 and 90, then posts the count to
     * the UI.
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

                // The watchdog counts only after the first poll turns it on, and an upload answer
                // turns it off again. Eleven ticks without a reset, about eleven seconds, trigger
                // the dialog for the current stage and a rollback.
                if(isWatchDogEnabled)
                {
                    watchDog++;
                    if(watchDog > 10)
                    {
                        watchDog = 0;
                        switch(monitorStage)
                        {
                            // Stage 1 means the poll got no 'P' reply; Continue on this dialog
                            // calls restoreService instead of restarting the clock.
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

                // Ticks 5, 25 and 45 each start one capture round. After a rollback in the
                // watchdog block the count is 2, 22, 42 or 0, so no case here matches in that same
                // tick.
                switch (timeCounter){
                    case 5:
                    case 25:
                    case 45:
                        Log.d(TAG, "Begin to poll NFC...");
                        if(isConnected) {
                            // A poll that cannot be sent is handled like a lost connection.
                            if(pollNFC()) {
                                Log.d(TAG, "Send command.");
                                // A sent poll arms the watchdog for stage 1 until the 'P' reply
                                // arrives.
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
                    case 90:
                        // Tick 90 ends the test with result 2 whatever rounds are still open;
                        // cancelling first means no later tick runs.
                        testTimer.cancel();
                        Singleton.getInstance().setTestResult(2);

                        Intent intent = new Intent(getActivity(), TestResultActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                        break;
                }

                // Ticks run off the main thread, so the ViewModel is updated through the text
                // view's post.
                txtTestTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        detectingViewModel.updateTimeCount(timeCounter);
                    }
                });
            }
        }, 100, 1000);
    }

    private void showToast(String message) {
        // Nothing is shown once the fragment has no activity, and the toast itself is made on the
        // UI thread.
        final Activity activity= getActivity();
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showAlertDialog(final String message) {
        // The clock is cancelled here, before callers rewind the count, so no tick runs in
        // between. Continue then starts a new clock from the current, usually rewound, count.
        testTimer.cancel();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message).setTitle(R.string.title_warning);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTimerTask();
                    }
                });

                // A failure to show is only logged, and the clock stays stopped.
                try {
                    alertDialog = builder.create();
                    alertDialog.show();
                } catch(Exception err) {
                    Log.d(TAG, "showAlertDialog: " + err.getMessage());
                }
            }
        });
    }

    private void showBleErrorDialog(final String message) {
        // Works like showAlertDialog, except that Continue calls restoreService and does not
        // restart the clock; a later updateConnectionState(true) starts it.
        testTimer.cancel();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message).setTitle(R.string.title_warning);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreService();
                    }
                });

                try {
                    bleErrorDialog = builder.create();
                    bleErrorDialog.show();
                } catch(Exception err) {
                    Log.d(TAG, "showErrorDialog: " + err.getMessage());
                }
            }
        });
    }

    private void hideBleErrorDialog() {
        // Closes the disconnect dialog when the reader reconnects; clearing the field means later
        // checks see no dialog.
        if(bleErrorDialog != null && bleErrorDialog.isShowing()) {
            bleErrorDialog.hide();
            bleErrorDialog.dismiss();
            bleErrorDialog = null;
        }
    }

    private boolean allPermissionsGranted() {
        for(String permission : REQUIRED_PERMISSIONS) {
            if(ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private void bindPreview(ProcessCameraProvider cameraProvider) {
        // Binds only an image capture use case, with no preview, to the back camera at 4:3, tied
        // to the activity's lifecycle. unbindAll first clears any earlier bindings on this
        // provider.
        imageCapture =
                new ImageCapture.Builder()
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .build();

        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        try {
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(getActivity(), cameraSelector, imageCapture);
        } catch(Exception exc) {
            Log.e(TAG, "Use case binding failed", exc);
        }
    }

    private void startCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
        // The provider arrives asynchronously, and binding runs on the main executor once the
        // future completes. A failed future leaves imageCapture null.
        cameraProviderFuture.addListener(() -> {
            try {
                bindPreview(cameraProviderFuture.get());
            } catch(ExecutionException | InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    private void takePicture() {
        // The field is read once into a local, so the null check and the call use the same object.
        // With no camera bound it returns without capturing, and only the stage-2 watchdog then
        // reports it.
        final ImageCapture imageCapture = this.imageCapture;
        if(imageCapture == null) {
            return;
        }

        imageCapture.takePicture(cameraExecutor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                super.onCaptureSuccess(image);
                Log.d(TAG, "Image Available.");

                // With in-memory capture the first plane holds the whole encoded JPEG, so its
                // bytes decode straight to a bitmap.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                Bitmap bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Rect rect = Singleton.getInstance().getCropRect();
                // Example: a 4000x3000 image with crop rect left 100, top 200, right 500, bottom
                // 1000 cuts x 200, y 3000-500=2500, width 800, height 400, and the 90 degree
                // rotation gives a 400x800 upright piece.
                if(bitmapImage.getWidth() > bitmapImage.getHeight()) {
                    // Landscape image: map the crop rect onto the unrotated image and rotate the cut-out upright
                    bitmapImage = Bitmap.createBitmap(bitmapImage, rect.top, bitmapImage.getHeight() - rect.right, rect.height(), rect.width(), matrix, true);
                } else {
                    bitmapImage = Bitmap.createBitmap(bitmapImage, rect.left, rect.top, rect.width(), rect.height());
                }

                File imageDir = getActivity().getExternalFilesDir(null);
                // Named after the test id; a capture for an id already saved replaces that file.
                File optimizedFile = new File(imageDir, Singleton.getInstance().getTestId() + ".jpg");
                FileOutputStream fos = null;
                try {
                    // The test id comes from the reader, so its canonical path must stay inside
                    // the app folder. An id such as ../x is refused, and the capture is dropped
                    // without an upload.
                    if(!isInsideFolder(imageDir, optimizedFile)) {
                        throw new IOException("Invalid image file name: " + optimizedFile.getName());
                    }
                    fos = new FileOutputStream(optimizedFile);
                    bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    // The image proxy is closed on every path, including the early return, which
                    // releases its buffer.
                    image.close();
                    if(fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failing close also skips the upload.
                            return;
                        }
                    }
                }

                // A saved image counts as progress, and the watchdog now guards the upload as
                // stage 3.
                watchDog = 0;
                monitorStage = 3;
                AccountWs accountWs = new AccountWs(Singleton.getInstance().getPassToken());
                // imageIndex is sent along with the image, and the answer arrives through
                // mResultCallBack.
                accountWs.uploadImageAuth(Singleton.getInstance().getTestId(), Singleton.getInstance().getTestRecordId(), optimizedFile, imageIndex, mResultCallBack);
            }

            @Override
            public void onError(ImageCaptureException exc) {
                Log.e(TAG, "Photo capture failed: ${exc.message}", exc);
            }
        });
    }

    private static boolean isInsideFolder(File base, File file) throws IOException {
        // Both paths are canonicalized, which resolves dot segments and links before comparing.
        // The trailing separator keeps a sibling such as files2 from matching the base files, and
        // a null base falls back to the current directory.
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        if(!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Every upload outcome turns the watchdog off. Failures and errors rewind the clock, so the
     * round repeats after Continue.
     */
    private final AccountWs.ResultCallback mResultCallBack = new AccountWs.ResultCallback() {
        @Override
        public void onSuccessed(CommonResult result) {
            // The cast relies on uploadImageAuth delivering an UploadImageResult; any other type
            // throws ClassCastException.
            UploadImageResult imageResult = (UploadImageResult)result;
            analyzeResult(imageResult.getRetCode(), imageResult.getMessage());
            isWatchDogEnabled = false;
        }

        @Override
        public void onFailed(CommonResult result) {
            showAlertDialog(getString(R.string.error_service_issue));
            rollbackLastStage();
            isWatchDogEnabled = false;
        }

        @Override
        public void onError(String error) {
            showAlertDialog(getString(R.string.error_network_issue));
            rollbackLastStage();
            isWatchDogEnabled = false;
        }
    };

    private void analyzeResult(String code, String message){
        // The server code becomes a reading: 0 gives 1, 1 gives 0, and anything else gives -1
        // (invalid). A non-numeric code throws NumberFormatException. Example: codes 0 and 0 give
        // readings 1 and 1, finalResult 11, and test result 1 after two images.
        int result = -1;
        switch(Integer.parseInt(code)) {
            case 0:
                result = 1;
                break;
            case 1:
                result = 0;
                break;
        }

        switch(imageIndex) {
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
            // Reached only when imageIndex is already 3; it wraps to 0 without using the reading.
            default:
                imageIndex = 0;
                break;
        }

        // Once a verdict is set, the clock stops and the result screen replaces this one;
        // otherwise the next poll tick starts the next round.
        if(isFinalResult) {
            testTimer.cancel();
            Intent intent = new Intent(getActivity(), TestResultActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Rewinds the clock three ticks before the poll of the current round (2, 22, 42), so the third
     * tick after a restart repeats that poll. Past the third round it starts from zero and also
     * resets imageIndex and finalResult; invalidCount and isFinalResult are kept.
     */
    private void rollbackLastStage() {
        switch(imageIndex) {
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
                timeCounter = 0;
                imageIndex = 0;
                finalResult = 0;
                break;
        }
    }

    /**
     * The first valid reading becomes the first digit. An invalid one only adds to invalidCount
     * and leaves finalResult at 0.
     */
    private void processResult1(int result) {
        switch(result) {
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
     * Appends the second reading as a digit. Two negatives (00) with no invalid reading give
     * result 0, and two positives (11) give result 1. A split (01 or 10) waits for a third image.
     * Example: an invalid reading then 0 gives finalResult 0 but invalidCount 1, so there is no
     * verdict yet.
     */
    private void processResult2(int result) {
        switch(result) {
            case 0:
            case 1:
                finalResult = finalResult * 10 + result;
                switch(finalResult) {
                    case 0:
                        if(invalidCount == 0) {
                            Singleton.getInstance().setTestResult(0);
                            isFinalResult = true;
                        }
                        break;
                    case 11:
                        Singleton.getInstance().setTestResult(1);
                        isFinalResult = true;
                        break;
                }
                break;
            default:
                invalidCount += 1;
                // A second invalid reading ends the test with -1.
                if(invalidCount >= 2) {
                    Singleton.getInstance().setTestResult(-1);
                    isFinalResult = true;
                }
                break;
        }
    }

    /**
     * The third reading gives 1 when two valid readings were positive and 0 otherwise. Example: 1,
     * 0, then 1 packs to 101 and gives 1, while 1, 0, 0 packs to 100 and gives 0. A third invalid
     * reading gives -1 only if it is the second invalid one; otherwise no verdict is set.
     */
    private void processResult3(int result) {
        switch(result) {
            case 0:
            case 1:
                finalResult = finalResult * 10 + result;
                switch(finalResult) {
                    case 0:
                    case 1:
                    case 10:
                    case 100:
                        Singleton.getInstance().setTestResult(0);
                        isFinalResult = true;
                        break;
                    case 11:
                        Singleton.getInstance().setTestResult(1);
                        isFinalResult = true;
                        break;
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
                invalidCount += 1;
                if(invalidCount >= 2) {
                    Singleton.getInstance().setTestResult(-1);
                    isFinalResult = true;
                }
                break;
        }
    }
}
