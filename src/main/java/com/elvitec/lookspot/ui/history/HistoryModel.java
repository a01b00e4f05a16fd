/*
 * Holds the history record selected in the list as LiveData. updateHistory sets it with setValue,
 * so it must be called on the main thread. getHistory returns null until a record is set.
 */
package com.elvitec.lookspot.ui.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.elvitec.lookspot.persistence.TestResult;

public class HistoryModel extends ViewModel {

    private final MutableLiveData<TestResult> item = new MutableLiveData<TestResult>();

    public void updateHistory(TestResult newHistory) {
        item.setValue(newHistory);
    }

    public LiveData<TestResult> getItem() {
        return item;
    }

    public TestResult getHistory() {
        return item.getValue();
    }
}
