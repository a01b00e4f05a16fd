/*
 * Builds a screen that shows the test id held by the shared Singleton, with a button that closes
 * the hosting activity. The layout is inflated unattached because the fragment manager adds the
 * returned view to the container itself.
 */
package com.elvitec.lookspot.ui.unknown;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;

public class UnknownFragment extends Fragment {

    private UnknownViewModel unknownViewModel;
    private TextView txtTestId;
    private Button btnReturn;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        unknownViewModel = new ViewModelProvider(this).get(UnknownViewModel.class);
        View root = inflater.inflate(R.layout.fragment_unknown, container, false);

        txtTestId = root.findViewById(R.id.txtTestId);
        // The id is read only once here, so a later change to the Singleton's value is not shown
        // until the view is created again.
        txtTestId.setText(Singleton.getInstance().getTestId());

        btnReturn = root.findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        return root;
    }

}
