/*
 * Shows a welcome dialog with one button, which closes it and moves on to either the hello
 * messages or the privacy dialog. The sixth bullet point is hidden when its string resource is
 * empty.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.TutorialManager;

import de.rponline.smartphone.R;

public class WelcomeFragment extends ResizableDialogFragment implements View.OnClickListener {

    protected View nextButton;
    private View bulletPoint6;

    private void bindViews(View view) {
        nextButton = view.findViewById(R.id.welcomeNextButton);
        nextButton.setOnClickListener(this);
        bulletPoint6 = view.findViewById(R.id.welcomeBulletPointText6);
        if (getString(R.string.welcomePoint6).isEmpty()) {
            bulletPoint6.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            // The fullscreen fragment is hidden before the next step is chosen.
            getMainActivity().hideFullscreenFragment();
            TutorialManager tutorialManager = App.getInstance().getAppState().getData().getHelloMessages();
            // Hello messages are shown only when tutorial data exists and has a normal message.
            // Otherwise, including when there is no tutorial data at all, the privacy dialog is
            // shown with true.
            if (tutorialManager != null && tutorialManager.getNormalMessage() != null) {
                getMainActivity().layoutShowAllHelloMessages(getView());
            } else {
                getMainActivity().showPrivacyDialog(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_welcome, container, false);
        bindViews(rootView);
        return rootView;
    }
}
