/*
 * Lets the user view and edit the test location (place, city, country and testing provider site)
 * and save it before moving on to testing. Each time the view is created, the saved values are
 * read from the local asset config table into the shared Singleton, and the form is filled from
 * there. Every edit is written straight back to the Singleton by the text watchers and the country
 * listener, so the Singleton always holds the current form state. The Next button checks three of
 * the fields, writes all five values back to the database and switches the bottom navigation to
 * the test tab.
 */
package com.elvitec.lookspot.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hbb20.CountryCodePicker;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.persistence.DBAdapter;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    private EditText txtPlace, txtCity, txtTestingProviderSite;
    private CountryCodePicker ccpCountry;
    private Button btnNext;
    private ImageView imgLookSpot;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);

        // get asset location info from local db
        // and update singleton
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // The database is opened only for these reads and then closed. Because this runs on every
        // onCreateView, edits that were never saved with Next are replaced by the stored values
        // when the view is rebuilt.
        DBAdapter db = new DBAdapter(getActivity());
        db.open();
        Singleton.getInstance().setTestPlace(db.getAssetConfigByName("Place"));
        Singleton.getInstance().setTestCity(db.getAssetConfigByName("City"));
        Singleton.getInstance().setTestCountry(db.getAssetConfigByName("Country"));
        Singleton.getInstance().setTestCountryCode(db.getAssetConfigByName("CountryCode"));
        Singleton.getInstance().setTestingProviderSite(db.getAssetConfigByName("TestingProviderSite"));
        db.close();

        txtPlace = root.findViewById(R.id.txtWholePlace);
        // The text is set before the watcher is attached, so loading the stored value does not
        // trigger a write-back.
        txtPlace.setText(Singleton.getInstance().getTestPlace());
        txtPlace.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The trimmed text is stored, so typing "  Hall A " saves "Hall A". Input of
                // spaces only becomes "" and fails the check on Next.
                Singleton.getInstance().setTestPlace(txtPlace.getText().toString().trim());
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        txtCity = root.findViewById(R.id.txtCity);
        txtCity.setText(Singleton.getInstance().getTestCity());
        txtCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Singleton.getInstance().setTestCity(txtCity.getText().toString().trim());
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        ccpCountry = root.findViewById(R.id.ccpCountry);
        // The picker is restored from the saved two-letter name code, not from the country name.
        // Resetting to that default selects it before the listener is attached.
        ccpCountry.setDefaultCountryUsingNameCode(Singleton.getInstance().getTestCountryCode());
        ccpCountry.resetToDefaultCountry();
        ccpCountry.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                Singleton.getInstance().setTestCountry(ccpCountry.getSelectedCountryName());
                Singleton.getInstance().setTestCountryCode(ccpCountry.getSelectedCountryNameCode());
            }
        });
        txtTestingProviderSite = root.findViewById(R.id.txtTestingProviderSite);
        txtTestingProviderSite.setText(Singleton.getInstance().getTestingProviderSite());
        txtTestingProviderSite.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Singleton.getInstance().setTestingProviderSite(txtTestingProviderSite.getText().toString().trim());
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        btnNext = root.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if have input before next step
                if(!Singleton.getInstance().getTestPlace().equals("") &&
                        !Singleton.getInstance().getTestCity().equals("") &&
                        !Singleton.getInstance().getTestingProviderSite().equals("")){
                    // save the location to local db
                    DBAdapter db = new DBAdapter(getActivity());
                    // Country and country code are not part of the check above, so they are saved
                    // with whatever the picker last set.
                    db.open();
                    db.updateAssetConfigByName("Place",
                            Singleton.getInstance().getTestPlace());
                    db.updateAssetConfigByName("City",
                            Singleton.getInstance().getTestCity());
                    db.updateAssetConfigByName("Country",
                            Singleton.getInstance().getTestCountry());
                    db.updateAssetConfigByName("CountryCode",
                            Singleton.getInstance().getTestCountryCode());
                    db.updateAssetConfigByName("TestingProviderSite",
                            Singleton.getInstance().getTestingProviderSite());
                    db.close();
                    // go to the next function
                    BottomNavigationView nav = getActivity().findViewById(R.id.nav_view);
                    // This selects the test tab as if the user had tapped it. It relies on the
                    // host activity's layout containing nav_view.
                    nav.setSelectedItemId(R.id.navigation_test);
                } else{
                    // show error message
                    showInputRequireDialogOK(getString(R.string.hint_missing_location),
                            new DialogInterface.OnClickListener() {
                                // This is left empty because the positive button already closes
                                // the dialog.
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }
                    );
                }
            }
        });

        return root;
    }

    /**
     * A non-cancelable dialog cannot be closed with back or an outside tap, so the user must press
     * OK.
     */
    private void showInputRequireDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.title_ok), okListener)
                .setCancelable(false)
                .create()
                .show();
    }
}
