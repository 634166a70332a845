/*
 * Lets the user type a code, submits it through a RedeemCodeTask and reports the outcome in an
 * alert. The send button and the keyboard's send action both lead to redeemCode, which rejects an
 * empty code and otherwise starts the task with this fragment as its callback. onRedeemResult then
 * shows a success, failure or network-error alert. On success, confirming the alert calls
 * isCloseable, which hides the keyboard and runs a fragment transaction on this fragment, and
 * access is refreshed.
 */
package com.obnomex.baseapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.App;
import com.obnomex.p4p.RedeemCodeTask;
import com.obnomex.p4p.ServerApi;

import de.rponline.smartphone.R;

import java.util.Vector;

public class SettingsRedeemCodeFragment extends BaseFragment implements RedeemCodeTask.Callback, View.OnClickListener,
        TextView.OnEditorActionListener {
    View sendButton;
    EditText codeEdit;

    @Override
    public int getHeaderIconRes() {
        return R.drawable.icon_header_settings;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerSettingsRedeemCode);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_settings_redeem_code, container, false);

        bindViews(ret);
        return ret;
    }

    private void bindViews(View v) {

        codeEdit = v.findViewById(R.id.couponRedeemAboCodeEdit);
        codeEdit.setOnEditorActionListener(this);

        sendButton = v.findViewById(R.id.couponRedeemSendButton);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onRedeemResult(ServerApi.Result<Vector<ServerApi.Coupon>> result) {
        // A successful call that returns no coupons counts as a rejected code: success with an
        // empty vector shows gutschein_code_failed, while an unsuccessful result shows the
        // network-error text.
        if (!result.success || !(result.data.size() > 0)) {
            getMainActivity().showAlert(0, result.success ?
                    R.string.gutschein_code_failed : R.string.networkErrorTryAgain, 0, null);
            return;
        }

        getMainActivity().showAlert(0, R.string.gutschein_code_completed, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isCloseable();
            }
        });
        // Runs as soon as the alert is shown, not when the user dismisses it.
        App.get().refreshAccess();
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            // Taps are ignored while the main activity reports busy, so a second tap cannot start
            // another task; the keyboard send path has no such check.
            if (getMainActivity().isBusy())
                return;
            redeemCode(v);
        }
    }

    public void redeemCode(View v) {
        // Finds the input by searching the root view of whichever view fired, not through the
        // codeEdit field.
        View ct = v.getRootView();
        EditText e = ct.findViewById(R.id.couponRedeemAboCodeEdit);
        String code = e.getText().toString();
        // Only an empty string is rejected; a code of spaces passes.
        if (code.length() < 1) {
            getMainActivity().showAlert(0, R.string.gutschein_code_failed_too_short, 0, null);
            return;
        }
        RedeemCodeTask hs = new RedeemCodeTask(getMainActivity(), this);
        hs.execute(code);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            redeemCode(v);
            // Returning true consumes the send action; any other action falls through to default
            // handling.
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isCloseable() {
        getMainActivity().hideKeyboard(getView());

        FragmentTransaction ft = getFragmentManager().b();
        ft.c(this);
        ft.a();
        // Always reports true after the transaction.
        return true;
    }
}
