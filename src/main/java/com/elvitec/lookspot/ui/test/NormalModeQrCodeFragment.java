package com.elvitec.lookspot.ui.test;

import android.util.Log;

import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.ble.NordicUartResponse;

/**
 * The normal-mode test for a QR code cassette. The cassette has no chip, so a poll answered "T"
 * still takes the picture, under the test id already stored.
 */
public class NormalModeQrCodeFragment extends NormalModeMicrochipFragment {

    private final static String TAG = NormalModeQrCodeFragment.class.getSimpleName();

    @Override
    protected void displayData(byte[] data) {
        NordicUartResponse response = data == null ? null : new NordicUartResponse(data);
        if (response != null && response.getCmd() == 'P' && new String(response.getArgs()).equals("T")) {
            Log.d(TAG, "Take a picture.");
            watchDog = 0;
            monitorStage = 2;
            takePicture();
            txtTestId.setText(Singleton.getInstance().getTestId());
        } else {
            super.displayData(data);
        }
    }
}
