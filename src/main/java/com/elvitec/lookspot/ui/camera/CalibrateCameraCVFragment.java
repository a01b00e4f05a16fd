/*
 * Lets the user calibrate the camera's crop region. It shows a back-camera preview under a
 * CalibrateView overlay, takes a still photo on request, finds the borders of a rectangle in it
 * with OpenCV, and moves the overlay's corner handles onto that rectangle. Both the detected
 * rectangle and one confirmed by hand are converted between view pixels and photo pixels with
 * per-axis ratios, then saved to the asset config through DBAdapter and to the Singleton. Binding
 * runs on the main executor and fills imageCapture and largestImageSize, which takePicture and the
 * confirm handler later read. Capture callbacks run on a single-thread executor and pass results
 * back to the UI thread by posting to the overlay.
 */
package com.elvitec.lookspot.ui.camera;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.persistence.DBAdapter;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CalibrateCameraCVFragment extends Fragment {
    private static final String TAG = "CalibrateCameraCVFragment";

    /**
     * Shown while a capture and its detection are running; created in onViewCreated and dismissed
     * in onDestroy.
     */
    private ProgressDialog progressDialog;

    private final String[]          REQUIRED_PERMISSIONS = new String[] {Manifest.permission.CAMERA};
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private PreviewView             previewView;
    /**
     * Resolution attached to the capture use case, always stored with width <= height (portrait);
     * stays null until binding succeeds.
     */
    private Size                    largestImageSize;
    /**
     * Stays null until bindPreview runs, so takePicture can tell that no camera is bound yet.
     */
    private ImageCapture            imageCapture = null;
    private CalibrateView           calibrateView;
    private Button                  btnCalibrate;
    private LinearLayout            lytBack;
    private TextView                lblConfirm;
    /**
     * One worker thread that receives capture callbacks; it is shut down in onDestroy.
     */
    private ExecutorService         cameraExecutor;

    static {
        // Loads the native OpenCV library when the class loads, before any Mat or Imgproc call in
        // rectangle or takePicture.
        System.loadLibrary("opencv_java4");
    }

    /**
     * Can be called from any thread: the toast is posted to the UI thread, and nothing is shown
     * once the fragment is detached.
     */
    private void showToast(final String msg)
    {
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calibrate_camera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        previewView = view.findViewById(R.id.viewFinder);
        calibrateView = view.findViewById(R.id.clibrateView);

        // The camera is only started when the permission has already been granted; otherwise
        // imageCapture stays null and the calibrate button just hides the progress dialog.
        if (allPermissionsGranted()) {
            startCamera();
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.hint_processing));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user. It is hidden on the UI thread after a
        // detected rectangle has been applied, or when no picture could be taken.
        progressDialog.setCancelable(false);

        lytBack = view.findViewById(R.id.lytBack);
        lytBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        lblConfirm = view.findViewById(R.id.lblConfirm);
        lblConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts the overlay's crop rect from view pixels into photo pixels, the inverse
                // of the mapping used after detection. For example, with a 1080x1440 view and a
                // 3024x4032 photo, ratioX = 1080/3024 ≈ 0.357, so a left edge of 100 view pixels
                // becomes (int)(100/0.357) = 280 photo pixels.
                float ratioX;
                float ratioY;

                // Without a bound camera there is no photo size to map the rect to.
                if(largestImageSize == null)
                {
                    return;
                }
                // Swaps view width and height when the stored size is landscape, so that each
                // ratio compares matching axes.
                if(largestImageSize.getWidth() > largestImageSize.getHeight())
                {
                    ratioX = (float)calibrateView.getHeight() / largestImageSize.getWidth();
                    ratioY = (float)calibrateView.getWidth() / largestImageSize.getHeight();
                }
                else
                {
                    ratioX = (float)calibrateView.getWidth() / largestImageSize.getWidth();
                    ratioY = (float)calibrateView.getHeight() / largestImageSize.getHeight();
                }
                RectF rectF = calibrateView.getCropRect();
                Rect rect = new Rect((int)(rectF.left / ratioX),
                        (int)(rectF.top / ratioY),
                        (int)(rectF.right / ratioX),
                        (int)(rectF.bottom / ratioY));

                // Saves the same keys as the automatic path in takePicture, so a manual
                // confirmation overwrites any detected rectangle.
                DBAdapter dbAdapter = new DBAdapter(getActivity());
                dbAdapter.open();

                dbAdapter.updateAssetConfigByName("IsValidCropRect", "1");
                Singleton.getInstance().setValidCropRect(true);

                dbAdapter.updateAssetConfigByName("XRatio", String.format("%f", ratioX));
                dbAdapter.updateAssetConfigByName("YRatio", String.format("%f", ratioY));
                Singleton.getInstance().setXRatio(ratioX);
                Singleton.getInstance().setYRatio(ratioY);

                dbAdapter.updateAssetConfigByName("CropLeft", String.format("%d", rect.left));
                dbAdapter.updateAssetConfigByName("CropTop", String.format("%d", rect.top));
                dbAdapter.updateAssetConfigByName("CropRight", String.format("%d", rect.right));
                dbAdapter.updateAssetConfigByName("CropBottom", String.format("%d", rect.bottom));

                Singleton.getInstance().setCropRect(rect);

                dbAdapter.close();

                // Calibration is marked complete only after every value has been written and the
                // adapter closed.
                Singleton.getInstance().setCameraCalibrated(true);

                getActivity().finish();
            }
        });

        // The dialog is shown before the capture starts and is hidden by whichever callback
        // finishes it.
        btnCalibrate = view.findViewById(R.id.btnCalibrate);
        btnCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.show();
                takePicture();
            }
        });

        // Created after startCamera is called but before any capture can be requested, since
        // takePicture only runs from the button.
        cameraExecutor = Executors.newSingleThreadExecutor();

        // Non-cancelable prompt shown each time the view is created, before the user can
        // calibrate.
        showMessageDialog(getString(R.string.hint_insert_calibration_cassette));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
        // Stops the capture thread; a capture still in progress may find no executor to deliver
        // its callback.
        cameraExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Returns false at the first permission that is not granted and true when every entry passes;
     * an empty list would also return true.
     */
    private boolean allPermissionsGranted() {
        for(String permission : REQUIRED_PERMISSIONS)
        {
            if(ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Preview and capture share the 4:3 target so that the capture frame matches the visible
     * preview closely enough for the ratio mapping.
     */
    private void bindPreview(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        imageCapture = new ImageCapture.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).build();
        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        // unbindAll clears any earlier binding, so calling this again replaces the use cases
        // instead of adding to them.
        try
        {
            // Unbind use cases before rebinding
            cameraProvider.unbindAll();

            // Bind use cases to camera
            cameraProvider.bindToLifecycle(
                    getActivity(),
                    cameraSelector,
                    preview,
                    imageCapture);
            
            // The attached resolution is only known after binding, so it is read here. For
            // example, 4032x3024 is stored as 3024x4032 so that it matches the portrait bitmap
            // produced in takePicture.
            Size size = imageCapture.getAttachedSurfaceResolution();
            if(size.getWidth() > size.getHeight())
            {
                largestImageSize = new Size(size.getHeight(), size.getWidth());
            }
            else
            {
                largestImageSize = new Size(size.getWidth(), size.getHeight());
            }
        }
        catch (Exception exc)
        {
            Log.e(TAG, "Use case binding failed", exc);
        }
    }

    /**
     * The provider future completes asynchronously, and the listener runs on the main executor, so
     * bindPreview always runs on the UI thread. If the future fails, nothing is bound and
     * imageCapture stays null.
     */
    private void startCamera()
    {
        cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    private void takePicture()
    {
        // The dialog was already shown by the button, so it must be hidden here when there is
        // nothing to capture.
        if(imageCapture == null)
        {
            progressDialog.hide();
            return;
        }
        // The callback runs on cameraExecutor. Decoding and rotation happen there, while detection
        // and every UI or Singleton update are posted to the UI thread through calibrateView.
        imageCapture.takePicture(cameraExecutor, new ImageCapture.OnImageCapturedCallback() {
                    @Override
                    public void onCaptureSuccess(@NonNull ImageProxy image) {
                        super.onCaptureSuccess(image);
                        Log.d("FirstFragment", "Photo capture succeeded.");

                        //Get capture image buffer
                        ByteBuffer bb = image.getPlanes()[0].getBuffer();
                        // The first plane holds the encoded still image; its bytes are copied out
                        // so the proxy can be closed before decoding.
                        byte[] imageBytes = new byte[bb.remaining()];
                        bb.get(imageBytes);

                        //Close image proxy
                        image.close();

                        //Get bitmap
                        Bitmap bitmapImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                        // Notice!! hardcode is used to rotate the image
                        Matrix matrix = new Matrix();
                        // A landscape bitmap is rotated by 90 degrees so the photo is portrait,
                        // matching the width <= height orientation of largestImageSize. A bitmap
                        // that is already portrait is copied without rotation.
                        matrix.postRotate(90);

                        Bitmap destBitmap;
                        if(bitmapImage.getWidth() > bitmapImage.getHeight()) {
                            destBitmap = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight(), matrix, true);
                        }
                        else
                        {
                            destBitmap = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
                        }
                        bitmapImage = destBitmap;
                        // bitmapToMat produces a four-channel Mat of the portrait bitmap, which
                        // rectangle then converts to gray.
                        Mat photoMat = new Mat();
                        Utils.bitmapToMat(bitmapImage, photoMat);
                        calibrateView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Detection runs inside the posted Runnable, so it executes on the
                                // UI thread. The returned rect is in full-resolution photo pixels.
                                Rect rect = rectangle(photoMat);

                                float ratioX;
                                float ratioY;

                                // Same ratios as the confirm handler, here used in the other
                                // direction: photo pixels are multiplied by the ratio to get view
                                // pixels.
                                if(largestImageSize.getWidth() > largestImageSize.getHeight())
                                {
                                    ratioX = (float)calibrateView.getHeight() / largestImageSize.getWidth();
                                    ratioY = (float)calibrateView.getWidth() / largestImageSize.getHeight();
                                }
                                else
                                {
                                    ratioX = (float)calibrateView.getWidth() / largestImageSize.getWidth();
                                    ratioY = (float)calibrateView.getHeight() / largestImageSize.getHeight();
                                }

                                Pointer topLeftCorner = calibrateView.getTopLeft();
                                Pointer bottomRightCorner = calibrateView.getBottomRight();

                                // setTranslate replaces each handle's matrix with an offset equal
                                // to the target view point minus the handle's own center, which
                                // places the handle on the detected corner.
                                topLeftCorner.getMatrix().setTranslate(rect.left * ratioX - topLeftCorner.getCenterX(),
                                        rect.top * ratioY - topLeftCorner.getCenterY());

                                bottomRightCorner.getMatrix().setTranslate(rect.right * ratioX - bottomRightCorner.getCenterX(),
                                        rect.bottom * ratioY - bottomRightCorner.getCenterY());

                                // Redraws the overlay with the moved handles before saving, then
                                // hides the dialog that the calibrate button opened.
                                calibrateView.invalidate();
                                progressDialog.hide();

                                // Update ratio and crop rect parameters
                                DBAdapter dbAdapter = new DBAdapter(getActivity());
                                dbAdapter.open();

                                // Saves the detected rect and ratios under the same keys as the
                                // confirm handler, so a later manual confirmation replaces these
                                // values.
                                dbAdapter.updateAssetConfigByName("IsValidCropRect", "1");
                                Singleton.getInstance().setValidCropRect(true);

                                dbAdapter.updateAssetConfigByName("XRatio", String.format("%f", ratioX));
                                dbAdapter.updateAssetConfigByName("YRatio", String.format("%f", ratioY));
                                Singleton.getInstance().setXRatio(ratioX);
                                Singleton.getInstance().setYRatio(ratioY);

                                dbAdapter.updateAssetConfigByName("CropLeft", String.format("%d", rect.left));
                                dbAdapter.updateAssetConfigByName("CropTop", String.format("%d", rect.top));
                                dbAdapter.updateAssetConfigByName("CropRight", String.format("%d", rect.right));
                                dbAdapter.updateAssetConfigByName("CropBottom", String.format("%d", rect.bottom));

                                Singleton.getInstance().setCropRect(rect);

                                dbAdapter.close();
                                Singleton.getInstance().setCameraCalibrated(true);

                                // The hint dialog only appears after a successful detection has
                                // been saved.
                                showHintDialog();
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exc) {
                        Log.e(TAG, "Photo capture failed: ${exc.message}", exc);
                        // Errors arrive on the capture thread, so the dialog is hidden by posting
                        // to the UI thread.
                        calibrateView.post(progressDialog::hide);
                    }
                }
        );
    }

    /**
     * The dialog can only be closed with its Continue button; the empty listener relies on the
     * dialog closing itself when a button is pressed.
     */
    private void showMessageDialog(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shown through the activity's fragment manager with TAG as the transaction tag.
     */
    private void showHintDialog()
    {
        CalibrationHintFragment custAlert = new CalibrationHintFragment();
        custAlert.show(getActivity().getSupportFragmentManager(),
                TAG);
    }

    /***
     * Find rectangle in image
     * @param image
     * @return a rectangle
     */
    Rect rectangle(Mat image){
        // Works on a gray copy scaled down by four, finds long straight segments, and keeps for
        // each side the border line nearest the center. Each border starts at the image edge and
        // only moves inward.
        Mat gray = new Mat(), resized = new Mat();
        Mat blurred = new Mat(), edge = new Mat();

        Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);

        // Down sampling to improve performance
        int samplingRate = 4;
        // For example, a 3024x4032 photo becomes 756 columns by 1008 rows, so center_x = 378 and
        // center_y = 504.
        Imgproc.resize(gray, resized, new org.opencv.core.Size(), 1.0f / samplingRate, 1.0f / samplingRate);

        // Start each border at the image edge; a side with no matching line keeps its edge value.
        int top = 0;
        int bottom = resized.rows();
        int center_y = bottom / 2;
        int left = 0;
        int right = resized.cols();
        int center_x = right / 2;

        // The 3x3 blur suppresses noise before Canny, which uses hysteresis thresholds of 50 and
        // 150.
        Imgproc.GaussianBlur(resized, blurred, new org.opencv.core.Size(3, 3), 1.0);
        Imgproc.Canny(blurred, edge, 50, 150);
        double rho = 1;
        double theta = Math.PI / 180.0f;
        int threshold = 50;
        // accept line
        double minLineLength = 100;
        // join line
        double maxLineGap = 18;
        Mat lines = new Mat();
        // Each row of lines holds one segment as startX, startY, endX, endY in downsampled pixels.
        Imgproc.HoughLinesP(edge, lines, rho, theta, threshold, minLineLength, maxLineGap);
        Log.d(TAG, "Lines = " + lines.size());

        for (int i = 0; i < lines.rows(); i++) {
            double[] val = lines.get(i, 0);
            int startX = (int)val[0];
            int startY = (int)val[1];
            int endX = (int)val[2];
            int endY = (int)val[3];

            // Segments shorter than 50 on both axes are skipped. Among the longer ones, a segment
            // counts as vertical when its x extent is under 10, and as horizontal when its y
            // extent is under 10.
            int min_line_length = 50;
            int width_threshold = 10;

            int valid_distance_x = Math.abs(startX - endX);
            int valid_distance_y = Math.abs(startY - endY);

            if( valid_distance_x >= min_line_length || valid_distance_y >= min_line_length)
            {
                // The vertical check comes first, so a segment that is under 10 on both axes is
                // treated as vertical.
                if(valid_distance_x < width_threshold)
                {
                    // vertical line of rectangle
                    int vertical_border_x = (startX + endX) / 2;
                    // A vertical line left of center raises left only if it lies further right
                    // than the current value, and a line on the right can only lower right. The
                    // innermost border therefore wins on each side.
                    if (vertical_border_x < center_x) {
                        if (vertical_border_x > left) {
                            left = vertical_border_x;
                        }
                    } else {
                        if (vertical_border_x < right) {
                            right = vertical_border_x;
                        }
                    }
                }
                else if(valid_distance_y < width_threshold)
                {
                    // horizontal line of rectangle
                    int top_border = (startY + endY) / 2;
                    // The same innermost rule applies to horizontal lines: a line above center
                    // raises top, and a line below center lowers bottom.
                    if(top_border < center_y) {
                        if (top_border > top) {
                            top = top_border;
                        }
                    } else {
                        if (top_border < bottom) {
                            bottom = top_border;
                        }
                    }
                }
            }
        }
        // Only the left edge has a fallback: it is placed at a 21:9 width-to-height ratio from the
        // right border. For example, with right = 700, top = 100 and bottom = 400, left = 700 -
        // 300*21/9 = 0 in integer math.
        if(left == 0) {
            Log.d(TAG, "Can not find left edge.");
            left = right - (bottom - top) * 21 / 9;
        }
        // Scales the borders back up by the sampling rate, so the rect is in full-resolution photo
        // pixels, accurate to within four pixels.
        return new Rect(left * samplingRate, top * samplingRate, right * samplingRate, bottom * samplingRate);
    }
}
