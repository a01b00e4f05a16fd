/*
 * Holds one LiveData string, set to a fixed text in the constructor and exposed read-only through
 * getText; nothing here changes it later.
 */
package com.elvitec.lookspot.ui.result;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TestResultViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public TestResultViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
