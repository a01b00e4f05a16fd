/*
 * Builds the "more" menu screen, where each row opens another screen when tapped. Most rows start
 * an app activity through an explicit intent. The FAQ and legal rows hand a web address to
 * whatever app handles ACTION_VIEW. Logout opens sign-in and finishes the host activity.
 */
package com.elvitec.lookspot.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.elvitec.lookspot.ChangePasswordActivity;
import com.elvitec.lookspot.DeleteAccountActivity;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.SignInActivity;
import com.elvitec.lookspot.ui.feedback.FeedbackActivity;

public class MoreFragment extends Fragment {

    private MoreViewModel moreViewModel;
    private RelativeLayout lytWhatIs, lytMoreInformation, lytFAQ, lytLegal, lytContactUs,
            lytFeedback, lytTestReportSetting, lytChangePassword, lytLogout, lytDeleteAccount;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        moreViewModel = new ViewModelProvider(this).get(MoreViewModel.class);
        View root = inflater.inflate(R.layout.fragment_more, container, false);

        lytWhatIs = root.findViewById(R.id.lytWhatIs);
        lytWhatIs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() serves as the context. Click listeners only fire while the view
                // exists and is attached, so the fragment has an activity at that point.
                Intent intent = new Intent(getActivity(), WhatIsActivity.class);
                startActivity(intent);
            }
        });
        lytMoreInformation = root.findViewById(R.id.lytMoreInformation);
        lytMoreInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MoreInformationActivity.class);
                startActivity(intent);
            }
        });
        lytFAQ = root.findViewById(R.id.lytFAQ);
        lytFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An implicit ACTION_VIEW intent lets the system choose a browser. If no app can
                // handle the URI, startActivity throws ActivityNotFoundException.
                Uri uri = Uri.parse("https://vendor.example/faq");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        lytFeedback = root.findViewById(R.id.lytFeedback);
        lytFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });
        lytLegal = root.findViewById(R.id.lytLegal);
        lytLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same implicit-intent pattern as the FAQ row, so it has the same need
                // for an installed handler.
                Uri uri = Uri.parse("https://www.product.example/app/privacy-policy");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        lytContactUs = root.findViewById(R.id.lytContactUs);
        lytContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                startActivity(intent);
            }
        });
        lytTestReportSetting = root.findViewById(R.id.lytTestReportSetting);
        lytTestReportSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TestReportSettingActivity.class);
                startActivity(intent);
            }
        });
        lytChangePassword = root.findViewById(R.id.lytChangePassword);
        lytChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
        lytDeleteAccount = root.findViewById(R.id.lytDeleteAccount);
        lytDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only opens the delete-account screen. Nothing is removed from this
                // fragment.
                Intent intent = new Intent(getActivity(), DeleteAccountActivity.class);
                startActivity(intent);
            }
        });
        lytLogout = root.findViewById(R.id.lytLogout);
        lytLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host activity after starting sign-in removes it from the back
                // stack, so pressing back from sign-in does not return here.
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        return root;
    }
}
