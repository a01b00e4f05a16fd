/*
 * Holds the test screen state as LiveData: the test id, time and cassette type, plus flags for
 * device connection, camera calibration, microchip and QR code detection, and a positive result.
 * Callers write through the update methods, which call setValue and so must run on the main
 * thread. Callers read through getters typed as LiveData, which exposes no setter.
 */
package com.elvitec.lookspot.ui.test;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Date;

public class TestViewModel extends ViewModel {
    /**
     * Cassette type values. TestFragment maps MICROCHIP and QR_CODE to mode activities, and
     * UNKNOWN starts no activity.
     */
    public static final int CASSETTE_TYPE_UNKNOWN = 0;
    public static final int CASSETTE_TYPE_MICROCHIP = 1;
    public static final int CASSETTE_TYPE_QR_CODE = 2;

    private MutableLiveData<String> testId;
    private MutableLiveData<Date> testTime;
    private MutableLiveData<Integer> cassetteType;
    private MutableLiveData<Boolean> isDeviceConnected;
    private MutableLiveData<Boolean> isCameraCalibrated;
    private MutableLiveData<Boolean> isDetectedByMicrochip;
    private MutableLiveData<Boolean> isDetectedByQrCode;
    private MutableLiveData<Boolean> isPositive;

    /**
     * Every holder starts with no value. Observers are not called, and getValue returns null,
     * until the first update.
     */
    public TestViewModel() {
        testId = new MutableLiveData<String>();
        testTime = new MutableLiveData<>();
        cassetteType = new MutableLiveData<>();
        isDeviceConnected = new MutableLiveData<>();
        isCameraCalibrated = new MutableLiveData<>();
        isDetectedByMicrochip = new MutableLiveData<>();
        isDetectedByQrCode = new MutableLiveData<>();
        isPositive = new MutableLiveData<>();
    }

    public LiveData<String> getTestId() {
        return testId;
    }

    public void updateTestId(String sn) {
        testId.setValue(sn);
    }

    public LiveData<Date> getTestTime() {
        return testTime;
    }

    public void updateTestTime(Date time) {
        testTime.setValue(time);
    }

    public LiveData<Integer> getCassetteType() {
        return cassetteType;
    }

    /**
     * Takes an Integer, so the int constants are boxed, and getCassetteType().getValue() hands
     * back an Integer.
     */
    public void updateCassetteType(Integer type) {
        cassetteType.setValue(type);
    }

    public LiveData<Boolean> getIsDeviceConnected() {
        return isDeviceConnected;
    }

    public void updateIsDeviceConnected(Boolean connected) { isDeviceConnected.setValue(connected); }

    public LiveData<Boolean> getIsCameraCalibrated() {
        return isCameraCalibrated;
    }

    public void updateIsCameraCalibrated(Boolean calibrated) {
        isCameraCalibrated.setValue(calibrated);
    }

    public LiveData<Boolean> getIsDetectedByMicrochip() {
        return isDetectedByMicrochip;
    }

    public void updateIsDetectedByMicrochip(Boolean detected) {
        isDetectedByMicrochip.setValue(detected);
    }

    public LiveData<Boolean> getIsDetectedByQrCode() {
        return isDetectedByQrCode;
    }

    public void updateIsDetectedByQrCode(Boolean detected) {
        isDetectedByQrCode.setValue(detected);
    }

    public LiveData<Boolean> getIsPositive() {
        return isPositive;
    }

    public void updateIsPositive(Boolean positive) { isPositive.setValue(positive); }
}
