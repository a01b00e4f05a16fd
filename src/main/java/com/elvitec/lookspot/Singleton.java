/*
 * Holds the app's shared session state in one instance created in advance, which every screen
 * reaches through getInstance. Sign-in stores the user id and token. The bind screen stores the
 * reader's name and address. The main screen stores the camera calibration read back from the
 * settings table. The test fields describe the test under way. Fields are plain values with
 * getters and setters, kept in memory only as long as the process lives.
 */
package com.elvitec.lookspot;

import android.graphics.Rect;
import android.os.Handler;

import java.util.Date;

/**
 * The session shared by every screen: the signed-in account, the paired reader, the test location,
 * the test under way and the camera calibration.
 */
public class Singleton {
    /**
     * Created when the class is loaded, so getInstance never returns null and needs no lazy check.
     */
    private static final Singleton instance = new Singleton();

    private String userId;
    private String passToken;
    private String email1;
    private String email2;
    private String deviceName;
    private String macAddress;
    /**
     * The location strings start as "" rather than null, so they can be shown or concatenated
     * before a test sets them.
     */
    private String testPlace = "";
    private String testCity = "";
    private String testCountry = "";
    private String testCountryCode = "";
    private String testingProviderSite = "";
    /**
     * testId and testRecordId stay null until a test sets them.
     */
    private String testId;
    private String testRecordId;
    /**
     * Holds the moment the Singleton was created, not when a test began, until setTestTime is
     * called.
     */
    private Date testTime = new Date();
    /**
     * -1 invalid, 0 negative, 1 positive, 2 timed out.
     */
    private int testResult;
    /**
     * A Handler shared through the session; null until a screen sets one.
     */
    private Handler currentHandler;
    /**
     * MainActivity sets this, together with validCropRect, cropRect and both ratios, when the
     * stored calibration flag is "1"; otherwise it stays false.
     */
    private boolean cameraCalibrated;
    private boolean validCropRect;
    /**
     * Null until a calibration is loaded or set.
     */
    private Rect cropRect;
    /**
     * Both ratios stay 0 until a calibration sets them.
     */
    private float xRatio;
    private float yRatio;

    private Singleton() {
    }

    public static Singleton getInstance() {
        return instance;
    }

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getPassToken() { return passToken; }

    public void setPassToken(String passToken) { this.passToken = passToken; }

    public String getEmail1() { return email1; }

    public void setEmail1(String email1) { this.email1 = email1; }

    public String getEmail2() { return email2; }

    public void setEmail2(String email2) { this.email2 = email2; }

    public String getDeviceName() { return deviceName; }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public String getMacAddress() { return macAddress; }

    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

    public String getTestPlace() { return testPlace; }

    public void setTestPlace(String testPlace) { this.testPlace = testPlace; }

    public String getTestCity() { return testCity; }

    public void setTestCity(String testCity) { this.testCity = testCity; }

    public String getTestCountry() { return testCountry; }

    public void setTestCountry(String testCountry) { this.testCountry = testCountry; }

    public String getTestCountryCode() { return testCountryCode; }

    public void setTestCountryCode(String testCountryCode) { this.testCountryCode = testCountryCode; }

    public String getTestingProviderSite() { return testingProviderSite; }

    public void setTestingProviderSite(String testingProviderSite) { this.testingProviderSite = testingProviderSite; }

    public String getTestId() { return testId; }

    public void setTestId(String testId) { this.testId = testId; }

    public String getTestRecordId() { return testRecordId; }

    public void setTestRecordId(String testRecordId) { this.testRecordId = testRecordId; }

    public Date getTestTime() { return testTime; }

    public void setTestTime(Date testTime) { this.testTime = testTime; }

    public int getTestResult() { return testResult; }

    public void setTestResult(int testResult) { this.testResult = testResult; }

    public Handler getCurrentHandler() { return currentHandler; }

    public void setCurrentHandler(Handler currentHandler) { this.currentHandler = currentHandler; }

    public boolean isCameraCalibrated() { return cameraCalibrated; }

    public void setCameraCalibrated(boolean cameraCalibrated) { this.cameraCalibrated = cameraCalibrated; }

    public void setValidCropRect(boolean validCropRect) { this.validCropRect = validCropRect; }

    public Rect getCropRect() { return cropRect; }

    public void setCropRect(Rect cropRect) { this.cropRect = cropRect; }

    public void setXRatio(float xRatio) { this.xRatio = xRatio; }

    public void setYRatio(float yRatio) { this.yRatio = yRatio; }
}
