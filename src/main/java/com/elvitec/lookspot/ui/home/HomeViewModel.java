/*
 * Wraps the location fields in LiveData, each seeded once from the Singleton when the ViewModel is
 * constructed. The update methods change only the LiveData values and never write back to the
 * Singleton.
 */
package com.elvitec.lookspot.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.elvitec.lookspot.Singleton;

public class HomeViewModel extends ViewModel {

    private MutableLiveData<String> place, city, countryCode, testingProviderSite;

    public HomeViewModel() {
        place = new MutableLiveData<>();
        place.setValue(Singleton.getInstance().getTestPlace());
        city = new MutableLiveData<>();
        city.setValue(Singleton.getInstance().getTestCity());
        countryCode = new MutableLiveData<>();
        // This field is named countryCode but is seeded from getTestCountry().
        countryCode.setValue(Singleton.getInstance().getTestCountry());
        testingProviderSite = new MutableLiveData<>();
        testingProviderSite.setValue(Singleton.getInstance().getTestingProviderSite());
    }

    public LiveData<String> getPlace() {
        return place;
    }

    /**
     * setValue must be called on the main thread. A background caller would need postValue
     * instead.
     */
    public void updatePlace(String place) {
        this.place.setValue(place);
    }

    public LiveData<String> getCity() {
        return city;
    }

    public void updateCity(String city) {
        this.city.setValue(city);
    }

    public LiveData<String> getCountryCode() {
        return countryCode;
    }

    public void updateCountryCode(String countryCode) {
        this.countryCode.setValue(countryCode);
    }

    public LiveData<String> getTestingProviderSite() {
        return testingProviderSite;
    }

    public void updateTestingProviderSite(String testingProviderSite) {
        this.testingProviderSite.setValue(testingProviderSite);
    }
}
