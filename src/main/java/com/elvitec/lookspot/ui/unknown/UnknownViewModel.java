/*
 * Holds one fixed string in LiveData, set when the view model is built, and exposes it read-only
 * through getText.
 */
package com.elvitec.lookspot.ui.unknown;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

// View model

public class UnknownViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public UnknownViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
