/*
 * Keeps elapsed detection time as an mm:ss LiveData string, starting at 00:00; updateTimeCount
 * replaces it from a count of seconds.
 */
package com.elvitec.lookspot.ui.test;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DetectingViewModel extends ViewModel {

    private MutableLiveData<String> timeCounter;

    public DetectingViewModel() {
        timeCounter = new MutableLiveData<>();
        timeCounter.setValue("00:00");
    }

    public LiveData<String> getTimeCounter() {
        return timeCounter;
    }

    public void updateTimeCount(int seconds) {
        int thisMinute = seconds / 60;
        int thisSecond = seconds % 60;
        // For 125 seconds, 125 / 60 = 2 and 125 % 60 = 5, giving 02:05; for 6000 seconds the
        // minutes grow past two digits, giving 100:00.
        timeCounter.setValue(String.format("%02d:%02d", thisMinute, thisSecond));
    }
}
