/*
 * Shows the welcome layout and hands control back to the main activity when the next button is
 * tapped. After onWelcomeFinished, it checks the app data for hello messages. If there is no
 * message set or it has no message list, the main content is shown; otherwise the activity lays
 * out all hello messages using this fragment's view.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.MessageSet;

import de.rponline.smartphone.R;

public class WelcomeDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    protected View nextButton;
    private View bulletPoint6;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.dialog_fragment_welcome, container, false);

        initViews(ret);
        return ret;
    }

    private void initViews(View v){

        nextButton = v.findViewById(R.id.welcomeNextButton);
        nextButton.setOnClickListener(this);

        bulletPoint6 = v.findViewById(R.id.welcomeBulletPointText6);
        // The sixth bullet row is hidden when its string resource is empty, rather than being
        // shown as a blank point.
        if(getString(R.string.welcomePoint6).isEmpty()){
            bulletPoint6.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {

        if(v == nextButton){
            getMainActivity().onWelcomeFinished();

            MessageSet ms = App.get().getDataManager().getAppData().getHelloMessages();
            if(ms == null || ms.getMessages() == null) {
                getMainActivity().showMainContent(true);
                return;
            }

            getMainActivity().layoutShowAllHelloMessages(getView());
            return;
        }
    }
}
