/*
 * Wraps a one-message AlertDialog in a DialogFragment, so the fragment manager owns the dialog and
 * can show it again after the activity is recreated.
 */
package com.elvitec.lookspot.ui.camera;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elvitec.lookspot.R;

/**
 * Tells the user to adjust the frame's corners and press Confirm.
 */
public class CalibrationHintFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity throws if the fragment is not attached, and the null OK listener still
        // closes the dialog when OK is pressed.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.hint_adjust_corners)
                .setPositiveButton(R.string.title_ok, null)
                .create();
    }
}
