/*
 * Shows a contact screen with three buttons, and each one opens a feedback email through the main
 * activity. Each button's recipient address is read from the app's loaded parameter data at click
 * time. The app name, subject and body template resources are the same for all three buttons.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.App;

import de.rponline.smartphone.R;

public class ContactFragment extends BaseFragment implements View.OnClickListener {

    protected View contactButton;
    protected View bugReportButton;
    protected View aboQuestionButton;

    /**
     * Looks up the three buttons and registers this fragment as their listener, so that onClick
     * can tell them apart by reference. This must run before any click arrives, which onCreateView
     * ensures.
     */
    private void bindViews(View rootView) {
        bugReportButton = rootView.findViewById(R.id.contactBugReportBtn);
        bugReportButton.setOnClickListener(this);
        aboQuestionButton = rootView.findViewById(R.id.contactAboQuestionBtn);
        aboQuestionButton.setOnClickListener(this);
        contactButton = rootView.findViewById(R.id.contactBtn);
        contactButton.setOnClickListener(this);
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_contact;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerContact);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched with ==, so this works only with the exact view instances stored by
        // bindViews.
        if (v == bugReportButton) {
            String mail_address = App.getInstance().getAppState().getData().getParameter("technicFeedback");
            // A missing parameter becomes an empty string rather than null, so the email is still
            // started but gets no recipient address.
            getMainActivity().sendFeedbackEmail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate, (mail_address != null) ? mail_address : "");
        } else if (v == aboQuestionButton) {
            String mail_address = App.getInstance().getAppState().getData().getParameter("ssoErrorMail");
            getMainActivity().sendFeedbackEmail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate, (mail_address != null) ? mail_address : "");
        } else if (v == contactButton) {
            String mail_address = App.getInstance().getAppState().getData().getParameter("redaktionFeedbac");
            getMainActivity().sendFeedbackEmail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate, (mail_address != null) ? mail_address : "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
